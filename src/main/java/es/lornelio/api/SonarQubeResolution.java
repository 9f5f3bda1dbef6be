package es.lornelio.api;

/**
 * Represents an enum with the resolution values possible within SonarQube
 */
public enum SonarQubeResolution {
    /**
     * The possible resolution values within SonarQube.
     */
    TO_REVIEW,
    ACKNOWLEDGED,
    FIXED,
    SAFE
}
