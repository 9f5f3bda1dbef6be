/*
 * Issue status values plus an ALL option; each carries a public string identical to its constant
 * name.
 */
package es.lornelio.model;

public enum SonarQubeIssueStatus {
    OPEN("OPEN"),
    CONFIRMED("CONFIRMED"),
    REOPENED("REOPENED"),
    RESOLVED("RESOLVED"),
    CLOSED("CLOSED"),
    ALL("ALL");

    public final String issueStatus;

    SonarQubeIssueStatus(String issueStatus) {
        this.issueStatus = issueStatus;
    }

}
