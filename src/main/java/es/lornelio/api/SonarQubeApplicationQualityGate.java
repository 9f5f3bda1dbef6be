package es.lornelio.api;

/**
 * Body of api/qualitygates/application_status; the status is one of OK, WARN, ERROR or NONE.
 */
public class SonarQubeApplicationQualityGate {

    /**
     * Held as plain text, so values outside the four listed pass through.
     */
    private String status;

    public String getStatus() {
        return status;
    }
}
