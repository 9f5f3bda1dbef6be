package es.lornelio.api;

/**
 * Represents the enum with the values that are used to sort issues
 */
public enum SortIssuesBy {
    /**
     * NONE stands for no sort order.
     */
    NONE,
    FILE_LINE,
    SEVERITY,
    CREATION_DATE,
    ASSIGNEE,
    STATUS,
    UPDATE_DATE,
    CLOSE_DATE
}
