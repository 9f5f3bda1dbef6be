/*
 * Checks that the severity filter of the multi-project issues URL uses the same separator as the
 * rules filter for each server version: | for 6.3, & for 8.5.
 */
package es.lornelio.managers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SonarQubeURLManagerTest {

    private static String multiProjectIssues(String version) {
        return SonarQubeURLManager.getIssuesWithSeverityMultiProjectUrl("http://localhost:9000", List.of("acme:webshop"),
                List.of("AXk1"), version, "java:S106", "MAJOR");
    }

    @Test
    void severityIsJoinedLikeTheOtherFiltersOfTheServerVersion() {
        assertTrue(multiProjectIssues("6.3").endsWith("|rules=java:S106|severities=MAJOR"));
        assertTrue(multiProjectIssues("8.5").endsWith("&rules=java:S106&severities=MAJOR"));
    }
}
