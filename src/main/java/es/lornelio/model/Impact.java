/*
 * Mutable bean pairing a software quality with a severity; both fields stay null until their
 * setters are called, and nothing checks the values.
 */
package es.lornelio.model;

public class Impact {

    private SoftwareQuality softwareQuality;
    private ImpactSeverity severity;

    public SoftwareQuality getSoftwareQuality() {
        return softwareQuality;
    }

    public void setSoftwareQuality(SoftwareQuality softwareQuality) {
        this.softwareQuality = softwareQuality;
    }

    public ImpactSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(ImpactSeverity severity) {
        this.severity = severity;
    }

}
