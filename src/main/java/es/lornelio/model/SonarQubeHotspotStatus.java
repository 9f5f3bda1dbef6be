/*
 * Hotspot status filter values; each constant's public string equals its own name, ALL included.
 */
package es.lornelio.model;

public enum SonarQubeHotspotStatus {

    REVIEWED("REVIEWED"),
    TO_REVIEW("TO_REVIEW"),
    ALL("ALL");

    public final String hotspotStatus;

    SonarQubeHotspotStatus(String hotspotStatus) {
        this.hotspotStatus = hotspotStatus;
    }

}
