/*
 * Holds the string keys under which metric measures and related fields are stored in maps;
 * FormatUtils.formatProjectMeasuresMap, for example, reads rating, coverage, duplication and size
 * measures by these keys and writes its coverage result under COVERAGE. Lookups compare these
 * values with equals against map keys, so editing a string changes which entries are found, while
 * renaming a constant does not.
 */
package es.lornelio.utils;

public final class MapField {

    //SonarQube rest object definition
    public static final String OBJECT = "object";
    public static final String AVATAR_LEAD = "avatar_lead";
    public static final String SONAR_PROJECT_LONG_NAME = "project_long_name";
    public static final String SONAR_PROJECT_VERSION = "project_version";
    public static final String SONAR_PROJECT_DATE = "project_date";
    public static final String SONAR_PROJECT_UUID = "project_uuid";
    public static final String PROJECT_STATUS = "project_status";
    public static final String PROJECT_STATUS_OBJECT = "project_status_object";
    public static final String PROJECT_CONDITIONS = "project_status_conditions";
    @SuppressWarnings("unused")
    public static final String PROJECT_HISTORY_OBJECT = "project_history_object";
    @SuppressWarnings("unused")
    public static final String PROJECTS = "projects";
    /**
     * These four rating keys are the only ones formatProjectMeasuresMap turns into letter grades
     * through toRating(Long), so a stored 2 becomes "B"; other measures are formatted as plain
     * numbers.
     */
    public static final String RELIABILITY_RATING = "reliability_rating";
    public static final String SECURITY_RATING = "security_rating";
    public static final String SECURITY_REVIEW_RATING = "security_review_rating";
    /**
     * The constant name and its value differ here, as with ISSUES and TECHNICAL_DEBT below; maps
     * are keyed by the value, so search by the string when tracing where a measure comes from.
     */
    public static final String MAINTAINABILITY_RATING = "sqale_rating";
    public static final String SIZE_RATING = "size_rating";
    public static final String DUPLICATED_LINES_RATING = "duplicated_lines_rating";
    public static final String COVERAGE_RATING = "coverage_rating";
    public static final String NEW_RELIABILITY_RATING = "new_reliability_rating";
    public static final String NEW_SECURITY_RATING = "new_security_rating";
    public static final String NEW_SECURITY_REVIEW_RATING = "new_security_review_rating";
    public static final String NEW_MAINTAINABILITY_RATING = "new_maintainability_rating";
    public static final String RELIABILITY_RATING_DISTRIBUTION = "reliability_rating_distribution";
    public static final String SECURITY_RATING_DISTRIBUTION = "security_rating_distribution";
    public static final String SECURITY_REVIEW_RATING_DISTRIBUTION = "security_review_rating_distribution";
    public static final String MAINTAINABILITY_RATING_DISTRIBUTION = "sqale_rating_distribution";
    public static final String SIZE_RATING_DISTRIBUTION = "size_rating_distribution";
    public static final String DUPLICATED_LINES_RATING_DISTRIBUTION = "duplicated_lines_rating_distribution";
    public static final String COVERAGE_RATING_DISTRIBUTION = "coverage_rating_distribution";
    public static final String BUGS = "bugs";
    @SuppressWarnings("unused")
    public static final String NEW_BUGS = "new_bugs";
    public static final String VULNERABILITIES = "vulnerabilities";
    @SuppressWarnings("unused")
    public static final String NEW_VULNERABILITIES = "new_vulnerabilities";
    public static final String CODE_SMELLS = "code_smells";
    @SuppressWarnings("unused")
    public static final String NEW_CODE_SMELLS = "new_code_smells";
    public static final String SECURITY_HOTSPOTS = "security_hotspots";
    public static final String NEW_SECURITY_HOTSPOTS = "new_security_hotspots";
    public static final String DUPLICATION_DENSITY = "duplicated_lines_density";
    /**
     * formatProjectMeasuresMap divides this measure by LINES and treats 0/0 as 0; with 50
     * duplicated lines out of 1000 the ratio is 0.05, shown as a percentage and rated by
     * duplicatedLinesToRating(5.0), which returns "C" because 5.0 is not below 5.0 but is below
     * 10.0.
     */
    public static final String DUPLICATED_LINES = "duplicated_lines";
    public static final String DUPLICATED_BLOCKS = "duplicated_blocks";
    @SuppressWarnings("unused")
    public static final String DUPLICATED_FILES = "duplicated_files";
    public static final String LINES = "lines";
    @SuppressWarnings("unused")
    public static final String NEW_LINES = "new_lines";
    /**
     * The NCLOC measure is passed to toSizeRating(Long) for the sizeRating entry; 12000 falls in
     * the 10000 to 100000 band and gives "M".
     */
    public static final String NCLOC = "ncloc";
    public static final String COMPLEXITY = "complexity";
    @SuppressWarnings("unused")
    public static final String FUNCTION_COMPLEXITY = "function_complexity";
    public static final String COMMENT_LINES_DENSITY = "comment_lines_density";
    public static final String COMMENT_LINES = "comment_lines";
    public static final String ISSUES = "violations";
    public static final String TECHNICAL_DEBT = "sqale_index";
    /**
     * For project maps this entry is computed rather than read, as covered conditions plus covered
     * lines over conditions plus lines to cover; with 20 conditions (5 uncovered) and 80 lines (10
     * uncovered) it is (15 + 70) / 100 = 0.85, giving coveragePercent 85 and uncoveredPercent 15.
     */
    public static final String COVERAGE = "coverage";
    /**
     * Each project's measure map must hold all four of these coverage inputs, since
     * formatProjectMeasuresMap unboxes them directly and a missing entry ends in a
     * NullPointerException.
     */
    public static final String UNCOVERED_LINES = "uncovered_lines";
    public static final String UNCOVERED_CONDITIONS = "uncovered_conditions";
    public static final String CONDITIONS_TO_COVER = "conditions_to_cover";
    public static final String LINES_TO_COVER = "lines_to_cover";
    public static final String NEW_COVERAGE = "new_coverage";
    public static final String NEW_UNCOVERED_LINES = "new_uncovered_lines";
    public static final String NEW_UNCOVERED_CONDITIONS = "new_uncovered_conditions";
    public static final String NEW_CONDITIONS_TO_COVER = "new_conditions_to_cover";
    public static final String NEW_LINES_TO_COVER = "new_lines_to_cover";
    public static final String NEW_DUPLICATION_DENSITY = "new_duplicated_lines_density";
    public static final String NEW_DUPLICATED_LINES = "new_duplicated_lines";
    public static final String NEW_DUPLICATED_BLOCKS = "new_duplicated_blocks";
    public static final String BLOCKER_ISSUES = "blocker_violations";
    public static final String NEW_BLOCKER_ISSUES = "new_blocker_violations";
    public static final String CRITICAL_ISSUES = "critical_violations";
    public static final String NEW_CRITICAL_ISSUES = "new_critical_violations";
    public static final String MAJOR_ISSUES = "major_violations";
    public static final String NEW_MAJOR_ISSUES = "new_major_violations";
    public static final String MINOR_ISSUES = "minor_violations";
    public static final String NEW_MINOR_ISSUES = "new_minor_violations";
    public static final String INFO_ISSUES = "info_violations";
    public static final String NEW_INFO_ISSUES = "new_info_violations";
    public static final String OWASP_FACTOR_RISK = "owaspfactorrisk";
    //debt
    public static final String TECHNICAL_DEBT_RATIO = "sqale_debt_ratio";
    public static final String NEW_TECHNICAL_DEBT_RATIO = "new_sqale_debt_ratio";
    public static final String NEW_TECHNICAL_DEBT = "new_technical_debt";
    public static final String NEW_ISSUES = "new_violations";
    //Sonar-review structure definition
    public static final String CLASSES = "classes";
    public static final String FILES = "files";
    public static final String FUNCTIONS = "functions";

    /**
     * Throwing here means any attempt to build an instance, even one that reaches the private
     * constructor through reflection, fails; the class exists only for its static constants.
     */
    private MapField() {
        throw new IllegalAccessError("Constant class");
    }
}
