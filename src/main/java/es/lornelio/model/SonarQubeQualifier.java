/*
 * Eight component qualifier constants, NOT_FOUND among them, with no attached strings.
 */
package es.lornelio.model;

public enum SonarQubeQualifier {
    PROJECT,
    APPLICATION,
    PORTFOLIO,
    SUBPROJECTS,
    TEST_FILES,
    FILES,
    DIRECTORIES,
    NOT_FOUND
}
