/*
 * Response wrapper for one quality gate; it starts as an empty instance, so the getter returns
 * non-null unless null is set.
 */
package es.lornelio.api;

public class SonarQubeQualityGateGetByProjectResponse {
    private SonarQubeQualityGate qualityGate = new SonarQubeQualityGate();
    /**
     * Getters and Setters
     */
    public SonarQubeQualityGate getQualityGate() {
        return qualityGate;
    }
    public void setQualityGate(SonarQubeQualityGate qualityGate) {
        this.qualityGate = qualityGate;
    }
}
