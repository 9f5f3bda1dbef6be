package es.lornelio.managers;

import java.util.Arrays;
import java.util.List;

public class SonarQubeURLManager {
    private SonarQubeURLManager() {
    }

    public static final String UNRESOLVED_URL_PARAM = "resolved=false";
    public static final String RULES_URL_PARAM = "rules=";
    public static final String OLD_ISSUES_SEARCH_URL_PARAM = "issues/search#";
    private static final String MULTIPROJECT_ISSUES = "issues/search#";
    public static final String PROJECT_UUIDS_URL_PARAM = "projectUuids=";
    public static final String ISSUES_PATH = "issues?";
    private static final String MULTIPROJECT_ISSUES_6_5 = "projectUuids=";
    private static final String MULTIPROJECT_ISSUES_7_9 = "projects=";
    private static final String ISSUES = "component_issues?id=";
    private static final String ISSUES_6_5 = "project/issues?id=";
    private static final String MEASURES = "component_measures";
    private static final String HOTSPOTS = "component_security_hotspots?id=";
    private static final String HOTSPOTS_6_5 = "security_hotspots?id=";
    private static final String SONARCLOUD_HOTSPOTS = "project/security_hotspots?id=";
    public static final String SONARCLOUD_BASE_URL = "https://sonarcloud.io";
    public static final String AUTHORS_URL_PARAM = "authors=";
    public static final String TYPES_URL_PARAM = "types=";
    public static final String SEVERITIES_URL_PARAM = "severities=";

    /**
     * Builds the issues url
     *
     * @param host The sonar host
     * @param prjKey The project key
     * @param rules The list of rules (comma separated)
     * @param version The SQ version
     * @return The built string
     */
    public static String getIssuesUrl(String host, String prjKey, String version, String rules) {
        return getIssuesUrl(host, prjKey, version, rules, "");
    }

    /**
     * Builds the issues url
     *
     * @param host The sonar host
     * @param prjKey The project key
     * @param rules The list of rules (comma separated)
     * @param version The SQ version
     * @param branch The specified branch, if empty the default one is used
     * @return The built string
     */
    public static String getIssuesUrl(String host, String prjKey, String version, String rules, String branch) {
        StringBuilder sb = new StringBuilder(addUrlForwardSlash(host));
        // Before 6.4 the filters go after "#" in the fragment; from 6.4 on they are query
        // parameters after "&". The branch parameter is still joined with "&" in both cases.
        if (isSonarQubeVersionMinorThan6Dot4(version)) {
            sb.append(ISSUES).append(prjKey).append("#");
        } else {
            sb.append(ISSUES_6_5).append(prjKey).append("&");
        }
        // Rules are appended unconditionally; a null rules value becomes the text "null".
        sb.append(UNRESOLVED_URL_PARAM).append("&").append(RULES_URL_PARAM).append(rules);
        sb.append(addBranchParameter(branch));

        return sb.toString();
    }

    /**
     * Builds the issues url with severity.
     *
     * @param host The sonar host
     * @param prjKey The project key
     * @param rules The list of rules (comma separated)
     * @param version The SQ version
     * @param severities Severity
     * @return The built string
     */
    public static String getIssuesUrlWithSeverity(String host, String prjKey, String version, String rules, String branch,
                                                  String severities) {
        StringBuilder sb = new StringBuilder(addUrlForwardSlash(host));
        if (isSonarQubeVersionMinorThan6Dot4(version)) {
            sb.append(ISSUES).append(prjKey).append("#");
        } else {
            sb.append(ISSUES_6_5).append(prjKey).append("&");
        }
        // Rules are always appended, even when empty, which gives a trailing "rules=".
        sb.append(UNRESOLVED_URL_PARAM).append("&").append(RULES_URL_PARAM).append(rules);
        // Severity is optional here and is added only when it is non-empty. This differs from the
        // author based builders, which always append it.
        if (severities != null && !severities.isEmpty()) {
            sb.append("&").append(SEVERITIES_URL_PARAM).append(severities);
        }
        sb.append(addBranchParameter(branch));

        return sb.toString();
    }

    /**
     * Get URL to access a given project's hotspots page.
     *
     * @param host Base URL of the SonarQube instance
     * @param prjKey Project key
     * @param version Version of SonarQube
     * @return A formatted URL to see a project's hotspots
     */
    public static String getHotSpotsUrl(String host, String prjKey, String version, String branch) {
        StringBuilder builder = new StringBuilder(addUrlForwardSlash(host));

        // The SonarCloud check comes first, so the version is ignored for cloud hosts even when it
        // would match another branch.
        if (isSonarCloud(host)) {
            builder.append(SONARCLOUD_HOTSPOTS).append(prjKey);
        } else if (isSonarQubeVersionMinorThan6Dot4(version)) {
            builder.append(HOTSPOTS).append(prjKey);
        } else if (isSonarQube7X(version)) {
            builder.append(ISSUES_6_5).append(prjKey)
                   .append("&").append(UNRESOLVED_URL_PARAM)
                   .append("&").append(TYPES_URL_PARAM).append("SECURITY_HOTSPOT");
        } else {
            builder.append(HOTSPOTS_6_5).append(prjKey);
        }

        builder.append(addBranchParameter(branch));

        return builder.toString();
    }

    /**
     * Builds the issues by type url
     *
     * @param host The sonar host
     * @param prjKey The project key
     * @param types The list of types (comma separated)
     * @param version The SQ version
     * @return The built string
     */
    public static String getIssuesUrlByType(String host, String prjKey, String version, String types, String branch) {
        StringBuilder sb = new StringBuilder(addUrlForwardSlash(host));
        if (isSonarQubeVersionMinorThan6Dot4(version)) {
            sb.append(ISSUES).append(prjKey).append("#");
        } else {
            sb.append(ISSUES_6_5).append(prjKey).append("&");
        }
        // Types are appended as given; pass a comma separated list such as "BUG,VULNERABILITY".
        sb.append(UNRESOLVED_URL_PARAM).append("&").append(TYPES_URL_PARAM).append(types);
        sb.append(addBranchParameter(branch));
        return sb.toString();
    }

    /**
     * Builds the multiproject issues url
     *
     * @param host The sonar host
     * @param projectKeys The list of project key
     * @param projectUuids The list of project uuids
     * @param version The SQ version
     * @param rules The list of rules (comma separated)
     * @return The built string
     */
    public static String getIssuesMultiProjectUrl(String host, List<String> projectKeys, List<String> projectUuids,
                                                  String version, String rules) {
        StringBuilder sb = new StringBuilder(addUrlForwardSlash(host));
        // Both joins run before the version branch, so null lists throw even on branches that do
        // not use them. Empty lists give an empty value. Old and 6.4 to 6.7 servers filter by
        // project UUIDs, while newer servers filter by project keys.
        String uuids = String.join(",", projectUuids);
        String keys = String.join(",", projectKeys);

        // Before 6.4, filters live in the "issues/search#" fragment and are separated by "|"
        // instead of "&".
        if (isSonarQubeVersionMinorThan6Dot4(version)) {
            sb.append(MULTIPROJECT_ISSUES).append(PROJECT_UUIDS_URL_PARAM)
                    .append(uuids).append("|")
                    .append(UNRESOLVED_URL_PARAM)
                    .append("|").append(RULES_URL_PARAM).append(rules);
        } else if (version.startsWith("6.4") || version.startsWith("6.5") ||
                version.startsWith("6.6") || version.startsWith("6.7")) {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_6_5).append(uuids)
                    .append("&").append(UNRESOLVED_URL_PARAM).append("&")
                    .append(RULES_URL_PARAM).append(rules);
        } else {
            // Newer servers use "projects=" with keys. This method adds no SonarCloud special case
            // and takes no branch parameter.
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_7_9)
                    .append(keys).append("&")
                    .append(UNRESOLVED_URL_PARAM).append("&")
                    .append(RULES_URL_PARAM).append(rules);
        }
        return sb.toString();
    }

    /**
     * Builds the multiproject issues url with severity.
     *
     * @param host The sonar host
     * @param projectKeys The list of project key
     * @param projectUuids The list of project uuids
     * @param version The SQ version
     * @param rules The list of rules (comma separated)
     * @param severity The severity
     * @return The built string
     */
    public static String getIssuesWithSeverityMultiProjectUrl(String host, List<String> projectKeys, List<String> projectUuids,
                                                             String version, String rules, String severity) {
        StringBuilder sb = new StringBuilder(addUrlForwardSlash(host));
        String uuids = String.join(",", projectUuids);
        String keys = String.join(",", projectKeys);

        if (isSonarQubeVersionMinorThan6Dot4(version)) {
            sb.append(MULTIPROJECT_ISSUES).append(PROJECT_UUIDS_URL_PARAM)
                    .append(uuids).append("|")
                    .append(UNRESOLVED_URL_PARAM)
                    .append("|").append(RULES_URL_PARAM).append(rules);
        } else if (version.startsWith("6.4") || version.startsWith("6.5") ||
                version.startsWith("6.6") || version.startsWith("6.7")) {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_6_5).append(uuids)
                    .append("&").append(UNRESOLVED_URL_PARAM).append("&")
                    .append(RULES_URL_PARAM).append(rules);
        } else {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_7_9)
                    .append(keys).append("&")
                    .append(UNRESOLVED_URL_PARAM).append("&")
                    .append(RULES_URL_PARAM).append(rules);
        }
        // The severity filter is appended after whichever version branch ran, joined with the same
        // separator as the other filters: "|" in pre 6.4 fragment URLs, "&" otherwise.
        if (severity != null && !severity.isEmpty()) {
            sb.append(isSonarQubeVersionMinorThan6Dot4(version) ? "|" : "&").append(SEVERITIES_URL_PARAM).append(severity);
        }
        return sb.toString();
    }

    /**
     * Builds the bugs url.
     */
    public static String getBugsUrl(String host, String key, String version) {
        return getBugsUrl(host, key, version, "");
    }

    /**
     * Builds the bugs url.
     *
     * @param host The sonar host
     * @param key The project key
     * @param version The SQ version
     * @param branch The specified branch, if empty the default one is used
     * @return The built string
     */
    public static String getBugsUrl(String host, String key, String version, String branch) {
        StringBuilder sb = new StringBuilder(addUrlForwardSlash(host));
        if (isSonarQubeVersionMinorThan6Dot4(version)) {
            // For old servers the unresolved flag and the type go in the fragment, separated by
            // "|". For newer servers they are separated by "&".
            sb.append(ISSUES).append(key).append("#").append(UNRESOLVED_URL_PARAM).append("|");
        } else {
            sb.append(ISSUES_6_5).append(key).append("&").append(UNRESOLVED_URL_PARAM).append("&");
        }
        sb.append(TYPES_URL_PARAM).append("BUG");
        sb.append(addBranchParameter(branch));
        return sb.toString();
    }

    /**
     * Builds the vulnerabilities url.
     *
     * @param host The sonar host
     * @param key The project key
     * @param version The SQ version
     * @return The built string
     */
    public static String getVulnerabilitiesUrl(String host, String key, String version) {
        return getVulnerabilitiesUrl(host, key, version, "");
    }

    /**
     * Builds the vulnerabilities url.
     *
     * @param host The sonar host
     * @param key The project key
     * @param version The SQ version
     * @param branch The specified branch, if empty the default one is used
     * @return The built string
     */
    public static String getVulnerabilitiesUrl(String host, String key, String version, String branch) {
        StringBuilder sb = new StringBuilder(addUrlForwardSlash(host));
        if (isSonarQubeVersionMinorThan6Dot4(version)) {
            sb.append(ISSUES).append(key).append("#").append(UNRESOLVED_URL_PARAM).append("|");
        } else {
            sb.append(ISSUES_6_5).append(key).append("&").append(UNRESOLVED_URL_PARAM).append("&");
        }
        sb.append(TYPES_URL_PARAM).append("VULNERABILITY");
        sb.append(addBranchParameter(branch));
        return sb.toString();
    }

    /**
     * Builds the code smells url.
     *
     * @param host The sonar host
     * @param key The project key
     * @param version The SQ version
     * @return The built string
     */
    public static String getCodeSmellsUrl(String host, String key, String version) {
        return getCodeSmellsUrl(host, key, version, "");
    }

    /**
     * Builds the code smells url.
     *
     * @param host The sonar host
     * @param key The project key
     * @param version The SQ version
     * @param branch The specified branch, if empty the default one is used
     * @return The built string
     */
    public static String getCodeSmellsUrl(String host, String key, String version, String branch) {
        StringBuilder sb = new StringBuilder(addUrlForwardSlash(host));
        if (isSonarQubeVersionMinorThan6Dot4(version)) {
            sb.append(ISSUES).append(key).append("#").append(UNRESOLVED_URL_PARAM).append("|");
        } else {
            sb.append(ISSUES_6_5).append(key).append("&").append(UNRESOLVED_URL_PARAM).append("&");
        }
        sb.append(TYPES_URL_PARAM).append("CODE_SMELL");
        sb.append(addBranchParameter(branch));
        return sb.toString();
    }

    /**
     * Builds the measure url
     *
     * @param host The sonar host
     * @param key The project key
     * @param measure The metric key
     * @return The built string
     */
    public static String getMeasureUrl(String host, String key, String measure) {
        return getMeasureUrl(host, key, measure, "");
    }

    /**
     * Builds the measure url
     *
     * @param host The sonar host
     * @param key The project key
     * @param measure The metric key
     * @param branch The specified branch, if empty the default one is used
     * @return The built string
     */
    public static String getMeasureUrl(String host, String key, String measure, String branch) {
        // The measures URL is the same for every server version, so this method takes no version
        // argument.
        return addUrlForwardSlash(host) + MEASURES + "?id=" + key + "&metric=" + measure + "&view=list" +
                addBranchParameter(branch);
    }

    /**
     * Builds the main project url
     *
     * @param host The sonar host
     * @param key The project key
     * @param version The SQ version
     * @return The built string
     */
    public static String getProjectUrl(String host, String key, String version) {
        return getProjectUrl(host, key, version, "");
    }

    /**
     * Builds the main project url
     *
     * @param host The sonar host
     * @param key The project key
     * @param version The SQ version
     * @param branch The specified branch, if empty the default one is used
     * @return The built string
     */
    public static String getProjectUrl(String host, String key, String version, String branch) {
        StringBuilder sb = new StringBuilder(addUrlForwardSlash(host));
        // Old servers use the overview page and newer ones use the dashboard; both take the key as
        // "id".
        if (isSonarQubeVersionMinorThan6Dot4(version)) {
            sb.append("overview?id=");
        } else {
            sb.append("dashboard?id=");
        }
        sb.append(key);
        sb.append(addBranchParameter(branch));
        return sb.toString();
    }

    /**
     * Branch order matters. Old and 6.4 to 6.7 versions are checked first, then "9." prefixes,
     * then SonarCloud, and finally the generic newer layout. A SonarCloud host that reports a 9.x
     * version therefore gets the 9.x layout.
     */
    public static String getTotalIssuesByAuthorUrl(String host, String author, List<String> projectKeys,
                                                   List<String> projectUuids, String version) {
        StringBuilder sb = new StringBuilder(addUrlForwardSlash(host));
        String uuids = String.join(",", projectUuids);
        String keys = String.join(",", projectKeys);

        if (isSonarQubeVersionMinorThan6Dot4(version)) {
            sb.append(MULTIPROJECT_ISSUES).append(PROJECT_UUIDS_URL_PARAM).append(uuids)
                    .append("|").append(UNRESOLVED_URL_PARAM).append("|")
                    .append(AUTHORS_URL_PARAM).append(author);
        } else if (version.startsWith("6.4") || version.startsWith("6.5") ||
                   version.startsWith("6.6") || version.startsWith("6.7")) {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_6_5).append(uuids)
                    .append("&").append(UNRESOLVED_URL_PARAM)
                    .append("&").append(AUTHORS_URL_PARAM).append(author);
        } else if (version.startsWith("9.")) {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_7_9)
                    .append(keys).append("&")
                    .append(UNRESOLVED_URL_PARAM).append(getAuthorsParameterForSonarQube9x(author));
        } else if (isSonarCloud(host)) {
            sb.append(ISSUES_6_5).append(keys).append("&").append(UNRESOLVED_URL_PARAM).append("&")
                    .append(AUTHORS_URL_PARAM).append(author);
        } else {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_7_9)
                    .append(keys).append("&")
                    .append(UNRESOLVED_URL_PARAM).append("&")
                    .append(AUTHORS_URL_PARAM).append(author);
        }
        return sb.toString();
    }

    public static String getTotalIssuesByAuthorAndSeverityUrl(String host, List<String> projectKeys,
                                                              List<String> projectUuids, String author,
                                                              String version, String severity) {
        StringBuilder sb = new StringBuilder(addUrlForwardSlash(host));
        String uuids = String.join(",", projectUuids);
        String keys = String.join(",", projectKeys);
        // Unlike the single project builders, severity is always appended here, so a null severity
        // yields "severities=null" and an empty one yields "severities=".
        if (isSonarQubeVersionMinorThan6Dot4(version)) {
            sb.append(MULTIPROJECT_ISSUES).append(PROJECT_UUIDS_URL_PARAM).append(uuids).append("|")
                    .append(UNRESOLVED_URL_PARAM).append("|")
                    .append(AUTHORS_URL_PARAM).append(author).append("|")
                    .append(SEVERITIES_URL_PARAM).append(severity);
        } else if (version.startsWith("6.4") || version.startsWith("6.5") ||
                   version.startsWith("6.6") || version.startsWith("6.7")) {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_6_5).append(uuids).append("&")
                    .append(UNRESOLVED_URL_PARAM).append("&")
                    .append(AUTHORS_URL_PARAM).append(author).append("&")
                    .append(SEVERITIES_URL_PARAM).append(severity);
        } else if (version.startsWith("9.")) {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_7_9).append(keys).append("&")
                    .append(UNRESOLVED_URL_PARAM).append(getAuthorsParameterForSonarQube9x(author))
                    .append("&").append(SEVERITIES_URL_PARAM).append(severity);
        } else if (isSonarCloud(host)) {
            sb.append(ISSUES_6_5).append(keys).append("&").append(UNRESOLVED_URL_PARAM).append("&")
                    .append(AUTHORS_URL_PARAM).append(author).append("&")
                    .append(SEVERITIES_URL_PARAM).append(severity);
        } else {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_7_9).append(keys).append("&")
                    .append(UNRESOLVED_URL_PARAM).append("&")
                    .append(AUTHORS_URL_PARAM).append(author).append("&")
                    .append(SEVERITIES_URL_PARAM).append(severity);
        }
        return sb.toString();
    }

    public static String getTotalIssuesByAuthorAndTypeUrl(String host, List<String> projectKeys,
                                                          List<String> projectUuids, String author,
                                                          String version, String type) {
        StringBuilder sb = new StringBuilder(addUrlForwardSlash(host));
        String uuids = String.join(",", projectUuids);
        String keys = String.join(",", projectKeys);
        // The type is always appended; a null type produces "types=null".
        if (isSonarQubeVersionMinorThan6Dot4(version)) {
            sb.append(MULTIPROJECT_ISSUES).append(PROJECT_UUIDS_URL_PARAM).append(uuids).append("|")
                    .append(UNRESOLVED_URL_PARAM).append("|")
                    .append(AUTHORS_URL_PARAM).append(author).append("|")
                    .append(TYPES_URL_PARAM).append(type);
        } else if (version.startsWith("6.4") || version.startsWith("6.5") ||
                   version.startsWith("6.6") || version.startsWith("6.7")) {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_6_5).append(uuids).append("&")
                    .append(UNRESOLVED_URL_PARAM).append("&")
                    .append(AUTHORS_URL_PARAM).append(author).append("&")
                    .append(TYPES_URL_PARAM).append(type);
        } else if (version.startsWith("9.")) {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_7_9).append(keys).append("&")
                    .append(UNRESOLVED_URL_PARAM).append(getAuthorsParameterForSonarQube9x(author))
                    .append("&").append(TYPES_URL_PARAM).append(type);
        } else if (isSonarCloud(host)) {
            sb.append(ISSUES_6_5).append(keys).append("&").append(UNRESOLVED_URL_PARAM).append("&")
                    .append(AUTHORS_URL_PARAM).append(author).append("&")
                    .append(TYPES_URL_PARAM).append(type);
        } else {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_7_9).append(keys).append("&")
                    .append(UNRESOLVED_URL_PARAM).append("&")
                    .append(AUTHORS_URL_PARAM).append(author).append("&")
                    .append(TYPES_URL_PARAM).append(type);
        }
        return sb.toString();
    }

    /**
     * This method combines author, severity, type and rules filters, all appended unconditionally
     * in the same version order as the other author builders. Branch is added last for every
     * layout, including the pre 6.4 fragment form.
     */
    public static String getIssuesByAuthorUrl(String host, List<String> projectKeys, List<String> projectUuids,
                                              String author, String version, String type, String severity, String rules,
                                              String branch) {
        StringBuilder sb = new StringBuilder(addUrlForwardSlash(host));
        String uuids = String.join(",", projectUuids);
        String keys = String.join(",", projectKeys);

        if (isSonarQubeVersionMinorThan6Dot4(version)) {
            sb.append(MULTIPROJECT_ISSUES).append(PROJECT_UUIDS_URL_PARAM).append(uuids).append("|")
                    .append(UNRESOLVED_URL_PARAM).append("|")
                    .append(AUTHORS_URL_PARAM).append(author).append("|")
                    .append(SEVERITIES_URL_PARAM).append(severity).append("|")
                    .append(TYPES_URL_PARAM).append(type).append("|")
                    .append(RULES_URL_PARAM).append(rules);
        } else if (version.startsWith("6.4") || version.startsWith("6.5") ||
                version.startsWith("6.6") || version.startsWith("6.7")) {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_6_5).append(uuids).append("&")
                    .append(UNRESOLVED_URL_PARAM).append("&")
                    .append(AUTHORS_URL_PARAM).append(author).append("&")
                    .append(SEVERITIES_URL_PARAM).append(severity).append("&")
                    .append(TYPES_URL_PARAM).append(type).append("&")
                    .append(RULES_URL_PARAM).append(rules);
        } else if (version.startsWith("9.")) {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_7_9).append(keys).append("&")
                    .append(UNRESOLVED_URL_PARAM).append(getAuthorsParameterForSonarQube9x(author))
                    .append("&").append(SEVERITIES_URL_PARAM).append(severity).append("&")
                    .append(TYPES_URL_PARAM).append(type).append("&")
                    .append(RULES_URL_PARAM).append(rules);
        } else if (isSonarCloud(host)) {
            sb.append(ISSUES_6_5).append(keys).append("&").append(UNRESOLVED_URL_PARAM).append("&")
                    .append(AUTHORS_URL_PARAM).append(author).append("&")
                    .append(SEVERITIES_URL_PARAM).append(severity).append("&")
                    .append(TYPES_URL_PARAM).append(type).append("&")
                    .append(RULES_URL_PARAM).append(rules);
        } else {
            sb.append(ISSUES_PATH).append(MULTIPROJECT_ISSUES_7_9).append(keys).append("&")
                    .append(UNRESOLVED_URL_PARAM).append("&")
                    .append(AUTHORS_URL_PARAM).append(author).append("&")
                    .append(SEVERITIES_URL_PARAM).append(severity).append("&")
                    .append(TYPES_URL_PARAM).append(type).append("&")
                    .append(RULES_URL_PARAM).append(rules);
        }
        sb.append(addBranchParameter(branch));
        return sb.toString();
    }

    /**
     * Splits a comma separated author list into repeated "author" parameters, one per entry: "a,b"
     * gives "&author=a&author=b". The result starts with "&", so callers append it directly after
     * the unresolved flag without their own separator. An empty input yields "&author=", and a
     * null input throws.
     */
    private static String getAuthorsParameterForSonarQube9x(String commaSeparatedAuthors) {
        StringBuilder sb = new StringBuilder();
        List<String> authors = Arrays.asList(commaSeparatedAuthors.split(","));
        authors.forEach(author -> sb.append("&").append("author").append("=").append(author));
        return sb.toString();
    }

    /**
     * Makes sure the host ends with exactly one slash, so path constants can be appended directly.
     * A host that already ends with "/" is returned as is. A null or empty host gives "/", which
     * makes every built URL relative.
     */
    private static String addUrlForwardSlash(String url) {
        if (url != null && !url.isEmpty() && !url.endsWith("/")) {
            return url + "/";
        } else if (url != null && !url.isEmpty()) {
            return url;
        }
        return "/";
    }

    /**
     * Version checks are prefix matches on the raw version string, so "5.x" and "6.0" to "6.3"
     * count as old; "6.10" would also match "6.1". A null version throws here, and every caller
     * that passes a version reaches this check first.
     */
    private static boolean isSonarQubeVersionMinorThan6Dot4(String serverVersion) {
        return serverVersion.startsWith("5.") ||
                serverVersion.startsWith("6.3") || serverVersion.startsWith("6.2") ||
                serverVersion.startsWith("6.1") || serverVersion.startsWith("6.0");
    }

    /**
     * Branch is always appended last with "&", so it assumes a query or fragment part has already
     * been written before it. A null or empty branch adds nothing, which means the default branch
     * is used.
     */
    private static String addBranchParameter(String branch) {
        if (branch != null && !branch.isEmpty()) {
            return "&branch=" + branch;
        }
        return "";
    }

    /**
     * SonarCloud is recognised only by a host that starts with the fixed base URL. A host with a
     * different scheme or a subdomain is treated as a self hosted server.
     */
    public static boolean isSonarCloud(String serverUrl) {
        return serverUrl != null && serverUrl.startsWith(SONARCLOUD_BASE_URL);
    }

    /**
     * A null version is tolerated here, but isSonarQubeVersionMinorThan6Dot4 is evaluated before
     * this and already throws on null.
     */
    private static boolean isSonarQube7X(String version) {
        return version != null && version.startsWith("7.");
    }
}
