/*
 * Three software qualities with a conversion from a SonarQube rule type.
 */
package es.lornelio.model;

import org.sonarqube.ws.Common;

public enum SoftwareQuality {
    RELIABILITY,

    MAINTAINABILITY,

    SECURITY;

    /**
     * BUG maps to RELIABILITY and VULNERABILITY to SECURITY; any other type, code smells and null
     * included, yields MAINTAINABILITY.
     */
    public static SoftwareQuality getSoftwareQualityByRuleType(Common.RuleType ruleType) {
        if (Common.RuleType.BUG.equals(ruleType)) {
            return SoftwareQuality.RELIABILITY;
        }
        if (Common.RuleType.VULNERABILITY.equals(ruleType)) {
            return SoftwareQuality.SECURITY;
        }
        return SoftwareQuality.MAINTAINABILITY;
    }

}
