/*
 * Issue type values plus ALL, each with a public name string matching the constant exactly.
 */
package es.lornelio.model;

public enum SonarQubeIssueType {

    BUG("BUG"),
    VULNERABILITY("VULNERABILITY"),
    CODE_SMELL("CODE_SMELL"),
    ALL("ALL");

    public final String issueTypeName;

    SonarQubeIssueType(String issueTypeName) {
        this.issueTypeName = issueTypeName;
    }

}
