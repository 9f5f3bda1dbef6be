/*
 * Three-level impact severity with a conversion from a SonarQube rule severity.
 */
package es.lornelio.model;

import org.sonarqube.ws.Common;

public enum ImpactSeverity {
    HIGH,

    MEDIUM,

    LOW;

    /**
     * Blocker and critical map to HIGH, major maps to MEDIUM, and every other value, null
     * included, falls to LOW.
     */
    public static ImpactSeverity getImpactSeverityByRuleSeverity(Common.Severity severity) {
        if (Common.Severity.CRITICAL.equals(severity) || Common.Severity.BLOCKER.equals(severity)) {
            return ImpactSeverity.HIGH;
        }
        if (Common.Severity.MAJOR.equals(severity)) {
            return ImpactSeverity.MEDIUM;
        }
        return ImpactSeverity.LOW;
    }

}
