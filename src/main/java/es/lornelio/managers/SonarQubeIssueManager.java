/*
 * Queries the SonarQube issues web service and turns the answers into plain Java results for
 * callers. Most methods build one SearchRequest, send it through the shared WsClient, and flatten
 * the facet values in the response into a map of key to count, re-sorted by count in descending
 * order. Other methods read issue lists page by page, at 500 issues per page and at most 20 pages.
 * getIssueBreakdown combines fifteen facet queries, one for each severity and type pair, into a
 * SonarQubeIssuesBreakdown; on request it also fetches full issue lists and rule details and
 * builds per-rule entries from them. Client failures are logged and rethrown as
 * SonarQubeException, and the static helpers wrap a given client in a short-lived instance.
 */
package es.lornelio.managers;

import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeIssuesPerRule;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.ParamsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.issues.SearchRequest;

/**
 * An instance holds only a client and a locale, both final. Each query builds its own request, so
 * calls do not depend on one another and can run in any order.
 */
public class SonarQubeIssueManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeIssueManager.class);

    /**
     * Every request in this class goes through this client. Its connector's base URL is also used
     * to build issue links and to choose how security hotspots are read.
     */
    private final WsClient wsClient;
    /**
     * Used only when searchIssuesByAuthor has to look up a project's main branch. The other
     * queries do not use the locale.
     */
    private final Locale userLocale;

    /**
     * Wraps a client that is already built, which lets the static helpers and tests supply their
     * own connection.
     */
    public SonarQubeIssueManager(WsClient wsClient, Locale userLocale) {
        this.wsClient = wsClient;
        this.userLocale = userLocale;
    }

    /**
     * Builds the client from the server URL and the token through the library's default factory,
     * with no other connector settings.
     */
    public SonarQubeIssueManager(String url, String token, Locale locale) {
        this.userLocale = locale;
        wsClient = WsClientFactories.getDefault().newClient(
                        HttpConnector.newBuilder()
                                .url(url)
                                .token(token)
                                .build());
    }

    // Type constants
    public static final String BUG = "BUG";
    /**
     * These type strings are sent as the types filter and compared with facet values in
     * getIssuesForType. SECURITY_HOTSPOT is used only in the detailed part of the breakdown.
     */
    public static final String VULNERABILITY = "VULNERABILITY";
    public static final String CODE_SMELL = "CODE_SMELL";
    public static final String SECURITY_HOTSPOT = "SECURITY_HOTSPOT";

    // Severity Constants
    public static final String BLOCKER = "BLOCKER";
    /**
     * These severity strings are sent as the severities filter. getIssueBreakdown queries all
     * five, from BLOCKER down to INFO, and the sort helpers use the same order.
     */
    public static final String CRITICAL = "CRITICAL";
    public static final String MAJOR = "MAJOR";
    public static final String MINOR = "MINOR";
    public static final String INFO = "INFO";

    // Error messages
    private static final String ERROR_GETTING_ISSUE_FROM_SEVERITY = "Error getting issues from projects (%s) from severity (%s) ";
    /**
     * These are format strings for String.format. The severity message receives the project list
     * and either a severity or a type, and ERROR_GETTING_ISSUES carries the message of a non-HTTP
     * failure into the SonarQubeException it builds.
     */
    private static final String ERROR_GETTING_ISSUES = "Error getting issues: %s ";
    private static final String ERROR_GETTING_ISSUE_FROM_RULE = "Error getting issues from project (%s) with sonar rule (%s) ";

    /**
     * Serves both as the facet name, so the response counts issues per rule key, and as the
     * additionalFields value, so the response also carries the rule objects.
     */
    private static final String RULES = "rules";
    /**
     * Value of the resolved filter, which limits most queries here to open issues.
     */
    private static final String FALSE = "false";

    /**
     * Uses an SLF4J placeholder for the reported total. It matches the paging cap in this class:
     * 20 pages of 500 issues is 10000 issues.
     */
    public static final String API_ISSUES_LIMIT_LOG_MESSAGE = "Found {} issues and SonarQube limit is 10000 issues. We will only return the first 10000 issues!";

    /**
     * Each static helper builds a new instance around the given client and locale and delegates to
     * it, so no state carries over from one call to the next.
     */
    protected static SonarQubeIssuesBreakdown getIssueBreakdown (WsClient client, List<String> projectKeys, String branch, Locale locale, boolean createDetailedBreakdown) throws SonarQubeException {
        return new SonarQubeIssueManager(client, locale).getIssueBreakdown(projectKeys, branch, createDetailedBreakdown);
    }

    protected static List<Issues.Issue> getIssuesForRule(WsClient client, String projectKey, String rule, Locale locale) throws SonarQubeException {
        return new SonarQubeIssueManager(client, locale).getIssuesForRule(projectKey, rule);
    }

    protected static Map<String, Long> getBlockerRules(WsClient client, List<String> projectKeys, Locale locale) throws SonarQubeException {
        return new SonarQubeIssueManager(client, locale).getBlockerRules(projectKeys);
    }

    protected static Map<String, Long> getCriticalRules(WsClient client, List<String> projectKeys, Locale locale) throws SonarQubeException {
        return new SonarQubeIssueManager(client, locale).getCriticalRules(projectKeys);
    }

    /**
     * Delegates to the instance method; note that the authors come before the projects in the
     * argument list.
     */
    protected static List<Issues.Issue> searchIssuesByAuthor(WsClient client, List<String> authors, List<String> projects, String branch, Locale locale) throws SonarQubeException {
        return new SonarQubeIssueManager(client, locale).searchIssuesByAuthor(authors, projects, branch);
    }

    /**
     * The "" branch means no branch filter, because the severity search skips an empty branch.
     */
    public Map<String, Long> getBlockerRules(List<String> projectKey) throws SonarQubeException {
        // A null author list means searchIssuesForRules sets no author filter, and the result maps
        // rule key to count of open blocker issues.
        return getIssuesForSeverity(projectKey, null, BLOCKER, "");
    }

    /**
     * The branch is passed through unchanged. Null or empty means no branch filter, because the
     * callee checks both.
     */
    public Map<String, Long> getBlockerRules(String projectKey, String branch) throws SonarQubeException {
        return getIssuesForSeverity(Collections.singletonList(projectKey), null, BLOCKER, branch);
    }

    public Map<String, Long> getCriticalRules(List<String> projectKey) throws SonarQubeException {
        return getIssuesForSeverity(projectKey, null, CRITICAL, "");
    }

    public Map<String, Long> getCriticalRules(String projectKey, String branch) throws SonarQubeException {
        return getIssuesForSeverity(Collections.singletonList(projectKey), null, CRITICAL, branch);
    }

    /**
     * This counts issues per rule through the rules facet, filtered by resolution. No
     * resolved=false filter is set, so the result depends on the resolution value passed. A null
     * or empty branch means no branch filter. The result is sorted by count, descending.
     */
    public Map<String, Long> getIssuesForResolution(List<String> projectKey, String resolution, String branch) {
        Map<String, Long> issuesByRule = new HashMap<>();
        SearchRequest request = new SearchRequest();
        // The count for each rule comes from the facet, so the server counts all matching issues
        // and no issue pages need to be read.
        request.setFacets(Collections.singletonList(RULES));
        // Unlike most queries here, this one sets no resolved flag, so the resolution value alone
        // decides which issues are counted.
        request.setResolutions(Collections.singletonList(resolution));
        request.setProjects(projectKey);
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        Issues.SearchWsResponse response = wsClient.issues().search(request);

        // Every facet in the response is flattened into one map. Only one facet is requested, so
        // each key appears once; a repeated key would keep the last count.
        for (Common.Facet facet : response.getFacets().getFacetsList()) {
            for (Common.FacetValue facetValue : facet.getValuesList()) {
                issuesByRule.put(facetValue.getVal(), facetValue.getCount());
            }
        }
        return sortByValue(issuesByRule);
    }

    /**
     * The facet here is "projects", so keys are project keys rather than rule keys.
     */
    public Map<String, Long> getIssuesForResolutionByProject(List<String> projectKey, String resolution, String branch) {
        Map<String, Long> issuesByProject = new HashMap<>();
        SearchRequest request = new SearchRequest();
        // This filters with setProjects, while getIssuesByRule filters with setComponentKeys.
        request.setFacets(Collections.singletonList("projects"));
        request.setResolutions(Collections.singletonList(resolution));
        request.setProjects(projectKey);
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        Issues.SearchWsResponse response = wsClient.issues().search(request);

        for (Common.Facet facet : response.getFacets().getFacetsList()) {
            for (Common.FacetValue facetValue : facet.getValuesList()) {
                issuesByProject.put(facetValue.getVal(), facetValue.getCount());
            }
        }
        return sortByValue(issuesByProject);
    }

    /**
     * A null branch means no branch filter.
     */
    public Map<String, Long> getIssuesForResolution(List<String> projectKey, String resolution) {
        // The overloads below only fill in a singleton project list or a null branch, so all
        // filtering rules live in the three-argument form.
        return getIssuesForResolution(projectKey, resolution, null);
    }

    public Map<String, Long> getIssuesForResolution(String projectKey, String resolution) {
        return getIssuesForResolution(Collections.singletonList(projectKey), resolution, null);
    }

    public Map<String, Long> getIssuesForResolution(String projectKey, String resolution, String branch) {
        return getIssuesForResolution(Collections.singletonList(projectKey), resolution, branch);
    }

    public Map<String, Long> getIssuesByRule(List<String> projectKey, String branch) {
        return getIssuesByRule(projectKey, branch, null, null);
    }

    public Map<String, Long> getIssuesByRule(List<String> projectKey, String branch, String type) {
        return getIssuesByRule(projectKey, branch, type, null);
    }

    /**
     * Counts open issues per rule with optional branch, type and severity filters; a null or empty
     * value skips its filter. getIssueBreakdown calls this with type BUG and severity BLOCKER, for
     * example, to fill blockerBugsRules.
     */
    public Map<String, Long> getIssuesByRule(List<String> projectKey, String branch, String type, String severity) {
        Map<String, Long> issuesByRule = new HashMap<>();
        SearchRequest request = new SearchRequest();
        request.setFacets(Collections.singletonList(RULES));
        request.setResolved(FALSE);
        // Filters by component keys rather than by project keys, as getIssuesForResolution does.
        request.setComponentKeys(projectKey);
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        if (type != null && !type.isEmpty()) {
            request.setTypes(Collections.singletonList(type));
        }
        // An empty severity, as passed for the security hotspot count in getIssueBreakdown, leaves
        // out the severity filter entirely.
        if (severity != null && !severity.isEmpty()) {
            request.setSeverities(Collections.singletonList(severity));
        }
        Issues.SearchWsResponse response = wsClient.issues().search(request);

        for (Common.Facet facet : response.getFacets().getFacetsList()) {
            for (Common.FacetValue facetValue : facet.getValuesList()) {
                issuesByRule.put(facetValue.getVal(), facetValue.getCount());
            }
        }
        return sortByValue(issuesByRule);
    }

    /**
     * These overloads pass no type or severity, so the counts cover every open issue per rule.
     */
    public Map<String, Long> getIssuesByRule(List<String> projectKey) {
        return getIssuesByRule(projectKey, null);
    }

    public Map<String, Long> getIssuesByRule(String projectKey) {
        return getIssuesByRule(Collections.singletonList(projectKey), null);
    }

    public Map<String, Long> getIssuesByRule(String projectKey, String branch) {
        return getIssuesByRule(Collections.singletonList(projectKey), branch);
    }

    /**
     * Works like getIssuesByRule with a type, except that the type filter is always set here,
     * whatever its value.
     */
    public Map<String, Long> getIssuesTypeByRule(List<String> projectKey, String type, String branch) {
        Map<String, Long> issuesByRule = new HashMap<>();
        SearchRequest request = new SearchRequest();
        request.setFacets(Collections.singletonList(RULES));
        request.setResolved(FALSE);
        request.setComponentKeys(projectKey);
        request.setTypes(Collections.singletonList(type));
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        Issues.SearchWsResponse response = wsClient.issues().search(request);

        for (Common.Facet facet : response.getFacets().getFacetsList()) {
            for (Common.FacetValue facetValue : facet.getValuesList()) {
                issuesByRule.put(facetValue.getVal(), facetValue.getCount());
            }
        }
        return sortByValue(issuesByRule);
    }

    public Map<String, Long> getIssuesForSeverity(String projectKey, String severity) throws SonarQubeException {
        return getIssuesForSeverity(Collections.singletonList(projectKey), null, severity, null);
    }

    public Map<String, Long> getIssuesForSeverity(String projectKey, String severity, String branch) throws SonarQubeException {
        return getIssuesForSeverity(Collections.singletonList(projectKey), null, severity, branch);
    }

    /**
     * Runs a "types" facet query and keeps only the facet value equal to type, so the result has
     * at most one entry, keyed by the type itself rather than by rule. Example: facet values
     * BUG=12 and CODE_SMELL=40 with type BUG give {BUG=12}.
     */
    public Map<String, Long> getIssuesForType(List<String> projectKey, List<String> author, String type, String branch) throws SonarQubeException {
        HashMap<String, Long> result = new HashMap<>();
        try {
            searchIssuesForTypeByAuthor(projectKey, author, branch)
                    .getFacets().getFacetsList().forEach(m -> m.getValuesList()
                            .forEach(v -> {
                                if (v.getVal().equals(type)) {
                                    result.put(v.getVal(), v.getCount());
                                }
                            }));
        } catch (HttpException e) {
            LOGGER.debug(String.format(ERROR_GETTING_ISSUE_FROM_SEVERITY, projectKey, type));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_SEVERITY, projectKey, type));
            // Any other failure becomes a new SonarQubeException that keeps only the message text,
            // not the cause.
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }
        return sortByValue(result);
    }

    /**
     * Counts open issues per rule for one severity. A null or empty project list or author list
     * drops that filter, which the ByAuthor wrappers use by passing null projects.
     */
    public Map<String, Long> getIssuesForSeverity(List<String> projectKey, List<String> author, String severity, String branch) throws SonarQubeException {
        HashMap<String, Long> result = new HashMap<>();
        try {
            // The empty rule must stay a non-null string, because searchIssuesForRules calls
            // isEmpty on it. Empty means no rule filter.
            searchIssuesForRules(projectKey, author, severity, "", branch)
                    .getFacets().getFacetsList().forEach(m -> m.getValuesList()
                            .forEach(v -> {
                                result.put(v.getVal(), v.getCount());
                            }));
        } catch (HttpException e) {
            LOGGER.debug(String.format(ERROR_GETTING_ISSUE_FROM_SEVERITY, projectKey, severity));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_SEVERITY, projectKey, severity));
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }
        return sortByValue(result);
    }

    public Map<String, Long> getIssuesForSeverity(String projectKey, String severity, String branch, String createdAfter, String createdBefore) throws SonarQubeException {
        return getIssuesForSeverity(Collections.singletonList(projectKey), severity, branch, createdAfter, createdBefore);
    }

    /**
     * Same as the author variant, but bounded by creation dates instead of authors. The date
     * strings are set as given, without any check.
     */
    public Map<String, Long> getIssuesForSeverity(List<String> projectKey, String severity, String branch, String createdAfter, String createdBefore) throws SonarQubeException {
        HashMap<String, Long> result = new HashMap<>();
        try {
            searchIssuesForRules(projectKey, severity, "", branch, createdAfter, createdBefore)
                    .getFacets().getFacetsList().forEach(m -> m.getValuesList()
                            .forEach(v -> {
                                result.put(v.getVal(), v.getCount());
                            }));
        } catch (HttpException e) {
            LOGGER.debug(String.format(ERROR_GETTING_ISSUE_FROM_SEVERITY, projectKey, severity));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.debug(String.format(ERROR_GETTING_ISSUE_FROM_SEVERITY, projectKey, severity));
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }
        return sortByValue(result);
    }

    /**
     * Keys in the result are author values, because the facet is the author facet, whose name
     * depends on the server version.
     */
    public Map<String, Long> getIssuesForSeverityByAuthors(List<String> projectKey, String severity, String branch, String createdAfter, String createdBefore) throws SonarQubeException {
        HashMap<String, Long> result = new HashMap<>();
        try {
            searchIssuesForAuthors(projectKey, severity, branch, createdAfter, createdBefore)
                    .getFacets().getFacetsList().forEach(m -> m.getValuesList()
                            .forEach(v -> {
                                result.put(v.getVal(), v.getCount());
                            }));
        } catch (HttpException e) {
            LOGGER.error("Error HTTP getting issues from projects ({}) from severity ({}) ", projectKey, severity);
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error("Error getting issues from projects ({}) from severity ({}) ", projectKey, severity);
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }
        return sortByValue(result);
    }

    /**
     * Keys in the result are project keys from the "projects" facet, with counts of open issues at
     * the given severity.
     */
    public Map<String, Long> getIssuesForSeverityByProjects(List<String> projectKey, String severity, String branch, String createdAfter, String createdBefore) throws SonarQubeException {
        HashMap<String, Long> result = new HashMap<>();
        try {
            searchIssuesForProjects(projectKey, severity, branch, createdAfter, createdBefore)
                    .getFacets().getFacetsList().forEach(m -> m.getValuesList()
                            .forEach(v -> {
                                result.put(v.getVal(), v.getCount());
                            }));
        } catch (HttpException e) {
            LOGGER.error("Error HTTP getting issues from projects ({}) from severity ({}) ", projectKey, severity);
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error("Error getting issues from projects ({}) from severity ({}) ", projectKey, severity);
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }
        return sortByValue(result);
    }

    /**
     * Returns the full issue list, paged, rather than counts. The severity is passed as an empty
     * string and no branch is set.
     */
    public List<Issues.Issue> getIssuesForRule(String projectKey, String rule) throws SonarQubeException {
        try {
            return searchIssues(Collections.singletonList(projectKey), "", rule);
        } catch (HttpException e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_RULE, projectKey, rule));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_RULE, projectKey, rule));
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }
    }


    public List<Issues.Issue> getIssuesForRule(String projectKey, String rule, String branch) throws SonarQubeException {
        try {
            return searchIssues(Collections.singletonList(projectKey), "", rule, branch);
        } catch (HttpException e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_RULE, projectKey, rule));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_RULE, projectKey, rule));
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }
    }

    /**
     * The most general overload; both other overloads of getIssuesForRule lead to the same
     * searchIssues call.
     */
    public List<Issues.Issue> getIssuesForRule(String projectKey, String severity, String rule, String branch) throws SonarQubeException {
        try {
            return searchIssues(Collections.singletonList(projectKey), severity, rule, branch);
        } catch (HttpException e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_RULE, projectKey, rule));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_RULE, projectKey, rule));
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }
    }

    private List<Issues.Issue> searchIssues(List<String> componentKeys, String severity, String rule) {
        return searchIssues(componentKeys, severity, rule, null);
    }

    /**
     * Collects open issues page by page. The rule filter is set only when the rule is non-empty,
     * while the severity is always set as a one-element list.
     */
    private List<Issues.Issue> searchIssues(List<String> componentKeys, String severity, String rule, String branch) {
        SearchRequest request = new SearchRequest();
        request.setSeverities(Collections.singletonList(severity));
        request.setComponentKeys(componentKeys);
        request.setResolved(FALSE);
        request.setFacets(Collections.singletonList(RULES));
        // Requests the rule details in the response, although this method keeps only the issues.
        request.setAdditionalFields(Collections.singletonList(RULES));
        // The page size is a string in the request API. Paging below reads the page size the
        // server reports back, not this value.
        request.setPs("500");
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        if (rule != null && !rule.isEmpty()) {
            request.setRules(Collections.singletonList(rule));
        }
        Issues.SearchWsResponse response = wsClient.issues().search(request);
        // Protobuf repeated-field getters return unmodifiable lists, so the first page is copied
        // into an ArrayList that later pages can be appended to.
        List<Issues.Issue> issueList = new ArrayList<>(response.getIssuesList());
        if(response.getTotal() > 10000) {
            LOGGER.warn(API_ISSUES_LIMIT_LOG_MESSAGE, response.getTotal());
        }
        // Worked example: a total of 1234 with page size 500 gives floor(2.468) + 1 = 3 pages, so
        // pages 2 and 3 are fetched; a total of 1000 also gives 3. The cap of 20 pages stops at
        // 10000 issues.
        if (response.getTotal() > response.getPs()){
            int pages = (int) Math.floor(((double) response.getTotal() / response.getPs())) + 1;
            if(pages>20) { pages = 20;}
            for (int i=2; i<=pages; i++) {
                // The same request object is reused, so only its page number changes between
                // calls.
                request.setP(""+i);
                Issues.SearchWsResponse newPage = wsClient.issues().search(request);
                issueList.addAll(newPage.getIssuesList());
            }
        }
        return issueList;
    }

    /**
     * Fills issueList and ruleList supplied by the caller instead of returning them.
     * getIssueBreakdown calls it once per severity with a shared rule map, so rules collect across
     * all five calls.
     */
    private void searchIssuesAndRules(List<String> componentKeys, String branch, String severity, List<Issues.Issue> issueList, Map<String, Common.Rule> ruleList ) {
        SearchRequest request = new SearchRequest();
        request.setSeverities(Collections.singletonList(severity));
        request.setComponentKeys(componentKeys);
        request.setResolved(FALSE);
        request.setFacets(Collections.singletonList(RULES));
        request.setAdditionalFields(Collections.singletonList(RULES));
        request.setPs("500");
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        Issues.SearchWsResponse response = wsClient.issues().search(request);
        issueList.addAll(response.getIssuesList());
        // putIfAbsent keeps the first rule object seen for each key. Later pages and severities do
        // not replace it.
        response.getRules().getRulesList().forEach(r -> ruleList.putIfAbsent(r.getKey(), r));
        if(response.getTotal() > 10000) {
            LOGGER.warn(API_ISSUES_LIMIT_LOG_MESSAGE, response.getTotal());
        }
        if (response.getTotal() > response.getPs()){
            int pages = (int) Math.floor(((double) response.getTotal() / response.getPs())) + 1;
            if(pages>20) { pages = 20;}
            for (int i=2; i<=pages; i++) {
                request.setP(""+i);
                Issues.SearchWsResponse newPage = wsClient.issues().search(request);
                issueList.addAll(newPage.getIssuesList());
                newPage.getRules().getRulesList().forEach(r -> ruleList.putIfAbsent(r.getKey(), r));
            }
        }
    }

    /**
     * Reads issues in TO_REVIEW status with no severity, type or resolved filter, and adds each
     * page to the caller's list after its severity has been rewritten.
     */
    private void searchSecurityHotspotsIssues(List<String> componentKeys, String branch, List<Issues.Issue> securityHotspotsList, Map<String, Common.Rule> ruleList ) throws SonarQubeException {
        SearchRequest request = new SearchRequest();
        request.setComponentKeys(componentKeys);
        request.setAdditionalFields(Collections.singletonList(RULES));
        request.setPs("500");
        request.setStatuses(Collections.singletonList("TO_REVIEW"));
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        Issues.SearchWsResponse response = wsClient.issues().search(request);
        // Each issue on the page causes one rule lookup, so large pages cost one extra request per
        // issue.
        securityHotspotsList.addAll(getSecurityHotspotsIssues(response));
        response.getRules().getRulesList().forEach(r -> ruleList.putIfAbsent(r.getKey(), r));
        if(response.getTotal() > 10000) {
            LOGGER.warn(API_ISSUES_LIMIT_LOG_MESSAGE, response.getTotal());
        }
        if (response.getTotal() > response.getPs()){
            int pages = (int) Math.floor(((double) response.getTotal() / response.getPs())) + 1;
            if(pages>20) { pages = 20;}
            for (int i=2; i<=pages; i++) {
                request.setP(""+i);
                Issues.SearchWsResponse newPage = wsClient.issues().search(request);
                securityHotspotsList.addAll(getSecurityHotspotsIssues(newPage));
                newPage.getRules().getRulesList().forEach(r -> ruleList.putIfAbsent(r.getKey(), r));
            }
        }
    }

    private List<Issues.Issue> getSecurityHotspotsIssues(Issues.SearchWsResponse response) throws SonarQubeException {
        List<Issues.Issue> hotspots = new ArrayList<>();
        for (Issues.Issue issue : response.getIssuesList()){
            // The issue's severity is replaced by its rule's severity. Common.Severity.valueOf
            // throws IllegalArgumentException for a string that is not a constant name; inside
            // getIssueBreakdown that failure ends up as a SonarQubeException.
            String hotspotSeverity = SonarQubeRuleManager.getRule(wsClient, issue.getRule()).getSeverity();
            // Protobuf messages are immutable, so the issue is copied through a builder with only
            // the severity changed.
            hotspots.add(Issues.Issue.newBuilder(issue).setSeverity(Common.Severity.valueOf(hotspotSeverity)).build());
        }
        return hotspots;
    }

    /**
     * Builds a "types" facet query. When both the project list and the author list are null or
     * empty, no project or author filter is applied.
     */
    private Issues.SearchWsResponse searchIssuesForTypeByAuthor(List<String> projectKey, List<String> author, String branch) {
        SearchRequest request = new SearchRequest();
        request.setResolved(FALSE);
        request.setFacets(Collections.singletonList("types"));

        if (projectKey != null && !projectKey.isEmpty()) {
            request.setProjects(projectKey);
        }

        if (author != null && !author.isEmpty()) {
            request.setAuthor(author);
        }
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        return wsClient.issues().search(request);
    }

    /**
     * Builds a rules facet query for one severity. Null or empty project and author lists are left
     * out, and a non-null rule is required because isEmpty is called on it.
     */
    private Issues.SearchWsResponse searchIssuesForRules(List<String> projectKey, List<String> author, String severity, String rule, String branch) {
        SearchRequest request = new SearchRequest();
        request.setSeverities(Collections.singletonList(severity));
        request.setResolved(FALSE);
        request.setFacets(Collections.singletonList(RULES));
        request.setAdditionalFields(Collections.singletonList(RULES));
        if (projectKey != null && !projectKey.isEmpty()) {
            request.setProjects(projectKey);
        }
        if (author != null && !author.isEmpty()) {
            request.setAuthor(author);
        }
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        if (!rule.isEmpty()) {
            request.setRules(Collections.singletonList(rule));
        }
        return wsClient.issues().search(request);
    }

    /**
     * Unlike the author variant, this sets projects and both date bounds without checking them,
     * and sets the branch only when it is non-empty.
     */
    private Issues.SearchWsResponse searchIssuesForRules (List<String> projects, String severity, String rule, String branch, String createdAfter, String createdBefore) {
        SearchRequest request = new SearchRequest();
        request.setSeverities(Collections.singletonList(severity));
        request.setProjects(projects);
        request.setResolved(FALSE);
        request.setFacets(Collections.singletonList(RULES));
        request.setAdditionalFields(Collections.singletonList(RULES));
        request.setCreatedAfter(createdAfter);
        request.setCreatedBefore(createdBefore);
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        if (!rule.isEmpty()) {
            request.setRules(Collections.singletonList(rule));
        }
        return wsClient.issues().search(request);
    }

    private Issues.SearchWsResponse searchIssuesForAuthors (List<String> projects, String severity, String branch, String createdAfter, String createdBefore) {
        SearchRequest request = new SearchRequest();
        request.setSeverities(Collections.singletonList(severity));
        request.setProjects(projects);
        request.setResolved(FALSE);
        // getAuthorFacetsParam asks the server for its version, so each call of this method makes
        // two requests.
        request.setFacets(Collections.singletonList(getAuthorFacetsParam(wsClient)));
        request.setCreatedAfter(createdAfter);
        request.setCreatedBefore(createdBefore);
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        return wsClient.issues().search(request);
    }

    /**
     * Returns open issues for the given authors, paged like searchIssues at up to 20 pages of 500.
     * The author filter is always set.
     */
    public List<Issues.Issue> searchIssuesByAuthor(List<String> author, List<String> projectKey, String branch) throws SonarQubeException {
        LOGGER.debug("Searching issues by author: ({}) and branch ({})", author, branch);

        SearchRequest request = new SearchRequest();
        request.setResolved(FALSE);
        request.setAuthor(author);
        request.setPs("500");

        // A branch is applied only when exactly one project is given. With several projects, or
        // none, the branch argument is ignored.
        if (projectKey != null && !projectKey.isEmpty()) {
            request.setProjects(projectKey);
            if (projectKey.size()==1) {
                if (branch != null && !branch.isEmpty()) {
                    request.setBranch(branch);
                } else {
                    // Get default branch
                    request.setBranch(SonarQubeProjectManager.getProjectMainBranch(wsClient,
                            SonarQubeProjectManager.getProjectBranches(wsClient, projectKey.get(0), userLocale), userLocale)
                            .getName());
                }
            }
        }

        Issues.SearchWsResponse response = wsClient.issues().search(request);
        List<Issues.Issue> issueList = new ArrayList<>(response.getIssuesList());
        if(response.getTotal() > 10000) {
            LOGGER.warn(API_ISSUES_LIMIT_LOG_MESSAGE, response.getTotal());
        }
        // Uses the same page calculation as searchIssues: a total of 1234 with page size 500
        // fetches pages 2 and 3 after the first.
        if (response.getTotal() > response.getPs()){
            int pages = (int) Math.floor(((double) response.getTotal() / response.getPs())) + 1;
            if(pages>20) { pages = 20;}
            for (int i=2; i<=pages; i++) {
                request.setP(""+i);
                Issues.SearchWsResponse newPage = wsClient.issues().search(request);
                issueList.addAll(newPage.getIssuesList());
            }
        }
        return issueList;
    }

    /**
     * Builds a "projects" facet query for one severity, bounded by creation dates.
     */
    private Issues.SearchWsResponse searchIssuesForProjects (List<String> projects, String severity, String branch, String createdAfter, String createdBefore) {
        SearchRequest request = new SearchRequest();
        request.setSeverities(Collections.singletonList(severity));
        request.setProjects(projects);
        request.setResolved(FALSE);
        request.setFacets(Collections.singletonList("projects"));
        request.setCreatedAfter(createdAfter);
        request.setCreatedBefore(createdBefore);
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        return wsClient.issues().search(request);
    }

    /**
     * The type wrappers go through getIssuesForType, so their maps hold at most one entry keyed by
     * the type name. A null project list means no project filter.
     */
    public Map<String, Long> getBugRulesByAuthor(List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForType(null, authorEmail, BUG, branch);
    }

    public Map<String, Long> getBugRulesFromResourceIdsByAuthor(List<String> projectKey, List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForType(projectKey, authorEmail, BUG, branch);
    }

    public Map<String, Long> getVulnerabilityRulesByAuthor(List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForType(null, authorEmail, VULNERABILITY, branch);
    }

    public Map<String, Long> getVulnerabilityRulesFromResourceIdsByAuthor(List<String> projectKey, List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForType(projectKey, authorEmail, VULNERABILITY, branch);
    }

    public Map<String, Long> getCodeSmellsRulesByAuthor(List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForType(null, authorEmail, CODE_SMELL, branch);
    }

    public Map<String, Long> getCodeSmellsRulesFromResourceIdsByAuthor(List<String> projectKey, List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForType(projectKey, authorEmail, CODE_SMELL, branch);
    }

    /**
     * The severity wrappers go through the four-argument getIssuesForSeverity, so their maps are
     * keyed by rule. Passing null projects filters by author only.
     */
    public Map<String, Long> getBlockerRulesByAuthor(List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForSeverity(null, authorEmail, BLOCKER, branch);
    }

    public Map<String, Long> getBlockerRulesFromResourceIdsByAuthor(List<String> projectKey, List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForSeverity(projectKey, authorEmail, BLOCKER, branch);
    }

    public Map<String, Long> getCriticalRulesByAuthor(List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForSeverity(null, authorEmail, CRITICAL, branch);
    }

    public Map<String, Long> getCriticalRulesFromResourceIdsByAuthor(List<String> projectKey, List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForSeverity(projectKey, authorEmail, CRITICAL, branch);
    }

    public Map<String, Long> getMajorRulesByAuthor(List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForSeverity(null, authorEmail, MAJOR, branch);
    }

    public Map<String, Long> getMajorRulesFromResourceIdsByAuthor(List<String> projectKey, List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForSeverity(projectKey, authorEmail, MAJOR, branch);
    }

    public Map<String, Long> getMinorRulesByAuthor(List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForSeverity(null, authorEmail, MINOR, branch);
    }

    public Map<String, Long> getMinorRulesFromResourceIdsByAuthor(List<String> projectKey, List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForSeverity(projectKey, authorEmail, MINOR, branch);
    }

    /**
     * Unlike the other INFO wrappers, this one passes no author list, so it counts by project and
     * branch alone.
     */
    public Map<String, Long> getInfoRules(List<String> projectKey, String branch) throws SonarQubeException {
        return getIssuesForSeverity(projectKey, null, INFO, branch);
    }

    public Map<String, Long> getInfoRulesFromResourceIdsByAuthor(List<String> projectKey, List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForSeverity(projectKey, authorEmail, INFO, branch);
    }

    public Map<String, Long> getInfoRulesByAuthor(List<String> authorEmail, String branch) throws SonarQubeException {
        return getIssuesForSeverity(null, authorEmail, INFO, branch);
    }

    public SonarQubeIssuesBreakdown getIssueBreakdown (String resourceKey, String branch, boolean addDetailedBreakdown) throws SonarQubeException {
        return getIssueBreakdown(Collections.singletonList(resourceKey), branch, addDetailedBreakdown);
    }

    public SonarQubeIssuesBreakdown getIssueBreakdown (String resourceKey, boolean addDetailedBreakdown) throws SonarQubeException {
        return getIssueBreakdown(Collections.singletonList(resourceKey), null, addDetailedBreakdown);
    }

    public SonarQubeIssuesBreakdown getIssueBreakdown (List<String> resourceKey, boolean addDetailedBreakdown) throws SonarQubeException {
        return getIssueBreakdown(resourceKey, null, addDetailedBreakdown);
    }

    /**
     * Builds the full breakdown. The first part sums facet counts per severity and type; the
     * detailed part fetches the issues themselves and rule details and joins them into per-rule
     * entries.
     */
    public SonarQubeIssuesBreakdown getIssueBreakdown (List<String> resourceKey, String branch, boolean addDetailedBreakdown) throws SonarQubeException {
        SonarQubeIssuesBreakdown breakdown = new SonarQubeIssuesBreakdown();

        try {
            // Gathers the count for each rule across all five severities. After the hotspot step,
            // if run, it feeds the by-severity and by-size per-rule lists.
            Map<String, Long> allPerRuleList = new HashMap<>();

            HashMap<String, Long> blockerRules;
            // Copying the sorted LinkedHashMap into a HashMap drops the descending order, so the
            // per-type maps are stored unsorted and only the combined map is sorted again.
            HashMap<String, Long> blockerBugsRules = new HashMap<>(getIssuesByRule(resourceKey, branch, BUG, BLOCKER));
            HashMap<String, Long> blockerVulnerabilitiesRules = new HashMap<>(getIssuesByRule(resourceKey, branch, VULNERABILITY, BLOCKER));
            HashMap<String, Long> blockerCodeSmellsRules = new HashMap<>(getIssuesByRule(resourceKey, branch, CODE_SMELL, BLOCKER));
            blockerRules = new HashMap<>();
            // putAll means a rule key that appears under two types within one severity keeps the
            // last count. For example, R with BUG=3 and CODE_SMELL=2 gives blockerRules R=2.
            blockerRules.putAll(blockerBugsRules);
            blockerRules.putAll(blockerVulnerabilitiesRules);
            blockerRules.putAll(blockerCodeSmellsRules);
            // allPerRuleList is keyed by rule only. A rule reported under two severities gets the
            // sum of their counts.
            blockerRules.forEach((rule, count) -> allPerRuleList.merge(rule, count, Long::sum));
            breakdown.setBlockerRules(sortByValue(blockerRules));
            breakdown.setBlockerBugsRules(blockerBugsRules);
            breakdown.setBlockerVulnerabilitiesRules(blockerVulnerabilitiesRules);
            breakdown.setBlockerCodeSmellsRules(blockerCodeSmellsRules);

            HashMap<String, Long> criticalRules;
            HashMap<String, Long> criticalBugsRules = new HashMap<>(getIssuesByRule(resourceKey, branch, BUG, CRITICAL));
            HashMap<String, Long> criticalVulnerabilitiesRules = new HashMap<>(getIssuesByRule(resourceKey, branch, VULNERABILITY, CRITICAL));
            HashMap<String, Long> criticalCodeSmellsRules = new HashMap<>(getIssuesByRule(resourceKey, branch, CODE_SMELL, CRITICAL));
            criticalRules = new HashMap<>();
            criticalRules.putAll(criticalBugsRules);
            criticalRules.putAll(criticalVulnerabilitiesRules);
            criticalRules.putAll(criticalCodeSmellsRules);
            criticalRules.forEach((rule, count) -> allPerRuleList.merge(rule, count, Long::sum));
            breakdown.setCriticalRules(sortByValue(criticalRules));
            breakdown.setCriticalBugsRules(criticalBugsRules);
            breakdown.setCriticalVulnerabilitiesRules(criticalVulnerabilitiesRules);
            breakdown.setCriticalCodeSmellsRules(criticalCodeSmellsRules);

            HashMap<String, Long> majorRules;
            HashMap<String, Long> majorBugsRules = new HashMap<>(getIssuesByRule(resourceKey, branch, BUG, MAJOR));
            HashMap<String, Long> majorVulnerabilitiesRules = new HashMap<>(getIssuesByRule(resourceKey, branch, VULNERABILITY, MAJOR));
            HashMap<String, Long> majorCodeSmellsRules = new HashMap<>(getIssuesByRule(resourceKey, branch, CODE_SMELL, MAJOR));
            majorRules = new HashMap<>();
            majorRules.putAll(majorBugsRules);
            majorRules.putAll(majorVulnerabilitiesRules);
            majorRules.putAll(majorCodeSmellsRules);
            majorRules.forEach((rule, count) -> allPerRuleList.merge(rule, count, Long::sum));
            breakdown.setMajorRules(sortByValue(majorRules));
            breakdown.setMajorBugsRules(majorBugsRules);
            breakdown.setMajorVulnerabilitiesRules(majorVulnerabilitiesRules);
            breakdown.setMajorCodeSmellsRules(majorCodeSmellsRules);

            HashMap<String, Long> minorRules;
            HashMap<String, Long> minorBugsRules = new HashMap<>(getIssuesByRule(resourceKey, branch, BUG, MINOR));
            HashMap<String, Long> minorVulnerabilitiesRules = new HashMap<>(getIssuesByRule(resourceKey, branch, VULNERABILITY, MINOR));
            HashMap<String, Long> minorCodeSmellsRules = new HashMap<>(getIssuesByRule(resourceKey, branch, CODE_SMELL, MINOR));
            minorRules = new HashMap<>();
            minorRules.putAll(minorBugsRules);
            minorRules.putAll(minorVulnerabilitiesRules);
            minorRules.putAll(minorCodeSmellsRules);
            minorRules.forEach((rule, count) -> allPerRuleList.merge(rule, count, Long::sum));
            breakdown.setMinorRules(sortByValue(minorRules));
            breakdown.setMinorBugsRules(minorBugsRules);
            breakdown.setMinorVulnerabilitiesRules(minorVulnerabilitiesRules);
            breakdown.setMinorCodeSmellsRules(minorCodeSmellsRules);

            HashMap<String, Long> infoRules;
            HashMap<String, Long> infoBugsRules = new HashMap<>(getIssuesByRule(resourceKey, branch, BUG, INFO));
            HashMap<String, Long> infoVulnerabilitiesRules = new HashMap<>(getIssuesByRule(resourceKey, branch, VULNERABILITY, INFO));
            HashMap<String, Long> infoCodeSmellsRules = new HashMap<>(getIssuesByRule(resourceKey, branch, CODE_SMELL, INFO));
            infoRules = new HashMap<>();
            infoRules.putAll(infoBugsRules);
            infoRules.putAll(infoVulnerabilitiesRules);
            infoRules.putAll(infoCodeSmellsRules);
            infoRules.forEach((rule, count) -> allPerRuleList.merge(rule, count, Long::sum));
            breakdown.setInfoRules(sortByValue(infoRules));
            breakdown.setInfoBugsRules(infoBugsRules);
            breakdown.setInfoVulnerabilitiesRules(infoVulnerabilitiesRules);
            breakdown.setInfoCodeSmellsRules(infoCodeSmellsRules);

            // The grand total adds the five combined severity maps, so it follows any putAll
            // replacement made above.
            breakdown.setTotalIssuesCount(getTotalValuesByMap(blockerRules) + getTotalValuesByMap(criticalRules) + getTotalValuesByMap(majorRules) + getTotalValuesByMap(minorRules) + getTotalValuesByMap(infoRules));

            breakdown.setTotalBlockerIssues(getTotalValuesByMap(blockerRules));
            breakdown.setTotalBlockerBugsIssues(getTotalValuesByMap(blockerBugsRules));
            breakdown.setTotalBlockerVulnerabilitiesIssues(getTotalValuesByMap(blockerVulnerabilitiesRules));
            breakdown.setTotalBlockerCodeSmellsIssues(getTotalValuesByMap(blockerCodeSmellsRules));

            breakdown.setTotalCriticalIssues(getTotalValuesByMap(criticalRules));
            breakdown.setTotalCriticalBugsIssues(getTotalValuesByMap(criticalBugsRules));
            breakdown.setTotalCriticalVulnerabilitiesIssues(getTotalValuesByMap(criticalVulnerabilitiesRules));
            breakdown.setTotalCriticalCodeSmellsIssues(getTotalValuesByMap(criticalCodeSmellsRules));

            breakdown.setTotalMajorIssues(getTotalValuesByMap(majorRules));
            breakdown.setTotalMajorBugsIssues(getTotalValuesByMap(majorBugsRules));
            breakdown.setTotalMajorVulnerabilitiesIssues(getTotalValuesByMap(majorVulnerabilitiesRules));
            breakdown.setTotalMajorCodeSmellsIssues(getTotalValuesByMap(majorCodeSmellsRules));

            breakdown.setTotalMinorIssues(getTotalValuesByMap(minorRules));
            breakdown.setTotalMinorBugsIssues(getTotalValuesByMap(minorBugsRules));
            breakdown.setTotalMinorVulnerabilitiesIssues(getTotalValuesByMap(minorVulnerabilitiesRules));
            breakdown.setTotalMinorCodeSmellsIssues(getTotalValuesByMap(minorCodeSmellsRules));

            breakdown.setTotalInfoIssues(getTotalValuesByMap(infoRules));
            breakdown.setTotalInfoBugsIssues(getTotalValuesByMap(infoBugsRules));
            breakdown.setTotalInfoVulnerabilitiesIssues(getTotalValuesByMap(infoVulnerabilitiesRules));
            breakdown.setTotalInfoCodeSmellsIssues(getTotalValuesByMap(infoCodeSmellsRules));

            // Every step below needs paged issue lists, one rule lookup per hotspot and a version
            // lookup per getIssuesPerRuleList call, so this flag decides most of the request cost.
            if (addDetailedBreakdown) {
                List<String> allIssueKeys = new ArrayList<>();
                Map<String, Common.Rule> rulesList = new HashMap<>();

                List<Issues.Issue> blockerIssues = new ArrayList<>();
                searchIssuesAndRules(resourceKey, branch, BLOCKER, blockerIssues, rulesList);
                breakdown.setBlockerIssues(blockerIssues);
                // listIssues starts as a copy, so adding the other severities and hotspots to it
                // leaves blockerIssues, which is stored in the breakdown, unchanged.
                List<Issues.Issue> listIssues = new ArrayList<>(blockerIssues);

                List<Issues.Issue> criticalIssues = new ArrayList<>();
                searchIssuesAndRules(resourceKey, branch, CRITICAL, criticalIssues, rulesList);
                listIssues.addAll(criticalIssues);
                breakdown.setCriticalIssues(criticalIssues);

                List<Issues.Issue> majorIssues = new ArrayList<>();
                searchIssuesAndRules(resourceKey, branch, MAJOR, majorIssues, rulesList);
                listIssues.addAll(majorIssues);
                breakdown.setMajorIssues(majorIssues);

                List<Issues.Issue> minorIssues = new ArrayList<>();
                searchIssuesAndRules(resourceKey, branch, MINOR, minorIssues, rulesList);
                listIssues.addAll(minorIssues);
                breakdown.setMinorIssues(minorIssues);

                List<Issues.Issue> infoIssues = new ArrayList<>();
                searchIssuesAndRules(resourceKey, branch, INFO, infoIssues, rulesList);
                listIssues.addAll(infoIssues);
                breakdown.setInfoIssues(infoIssues);

                // Without the dedicated hotspot endpoint, security hotspots are read through the issues API
                if (!SonarQubeHotspotManager.useHotspotApiEndpoint(wsClient.wsConnector().baseUrl(), SonarQubeServerManager.getSonarQubeVersion(wsClient))) {
                    // Hotspots are added only to the combined listIssues, never to the
                    // per-severity lists, so they appear in the keys list and the sorted issue
                    // list but not in per-severity entries.
                    searchSecurityHotspotsIssues(resourceKey, branch, listIssues, rulesList);
                    // putAll replaces instead of summing, so a hotspot rule key takes its hotspot
                    // count. The empty severity skips the severity filter.
                    allPerRuleList.putAll(getIssuesByRule(resourceKey,branch, SECURITY_HOTSPOT,""));
                }

                // The key order follows listIssues: blocker, critical, major, minor, info, then
                // hotspots.
                listIssues.forEach(issue -> allIssueKeys.add(issue.getKey()));

                breakdown.setIssuesKeysList(allIssueKeys);

                // Splits each severity's issue list by rule type, keeping the order of the fetched
                // pages.
                breakdown.setBlockerBugsIssues(getIssuesByType(blockerIssues, Common.RuleType.BUG));
                breakdown.setBlockerVulnerabilitiesIssues(getIssuesByType(blockerIssues, Common.RuleType.VULNERABILITY));
                breakdown.setBlockerCodeSmellsIssues(getIssuesByType(blockerIssues, Common.RuleType.CODE_SMELL));

                breakdown.setCriticalBugsIssues(getIssuesByType(criticalIssues, Common.RuleType.BUG));
                breakdown.setCriticalVulnerabilitiesIssues(getIssuesByType(criticalIssues, Common.RuleType.VULNERABILITY));
                breakdown.setCriticalCodeSmellsIssues(getIssuesByType(criticalIssues, Common.RuleType.CODE_SMELL));

                breakdown.setMajorBugsIssues(getIssuesByType(majorIssues, Common.RuleType.BUG));
                breakdown.setMajorVulnerabilitiesIssues(getIssuesByType(majorIssues, Common.RuleType.VULNERABILITY));
                breakdown.setMajorCodeSmellsIssues(getIssuesByType(majorIssues, Common.RuleType.CODE_SMELL));

                breakdown.setMinorBugsIssues(getIssuesByType(minorIssues, Common.RuleType.BUG));
                breakdown.setMinorVulnerabilitiesIssues(getIssuesByType(minorIssues, Common.RuleType.VULNERABILITY));
                breakdown.setMinorCodeSmellsIssues(getIssuesByType(minorIssues, Common.RuleType.CODE_SMELL));

                breakdown.setInfoBugsIssues(getIssuesByType(infoIssues, Common.RuleType.BUG));
                breakdown.setInfoVulnerabilitiesIssues(getIssuesByType(infoIssues, Common.RuleType.VULNERABILITY));
                breakdown.setInfoCodeSmellsIssues(getIssuesByType(infoIssues, Common.RuleType.CODE_SMELL));

                // The map is sorted by count first. getIssuesPerRuleList then sorts by severity,
                // and Stream.sorted is stable, so within one severity the higher counts stay
                // first.
                List<SonarQubeIssuesPerRule> sortedIssuesPerRule = new ArrayList<>(getIssuesPerRuleList(sortByValue(allPerRuleList), rulesList,listIssues, resourceKey, branch));
                breakdown.setSonarQubeIssuesPerRuleBySeverity(sortedIssuesPerRule);
                // The by-size list sorts the same entries by count alone in descending order;
                // equal counts keep their by-severity order.
                breakdown.setSonarQubeIssuesPerRuleBySize(sortedIssuesPerRule.stream()
                        .sorted(Comparator.comparing(SonarQubeIssuesPerRule::getIssueCount).reversed())
                        .collect(Collectors.toList()));

                // Each per-type entry list matches rules only against issues of its own severity,
                // with counts taken from the facet maps.
                breakdown.setBlockerSonarQubeBugsIssuesPerRule(getIssuesPerRuleList(blockerBugsRules, rulesList, blockerIssues, resourceKey, branch));
                breakdown.setBlockerSonarQubeVulnerabilitiesIssuesPerRule(getIssuesPerRuleList(blockerVulnerabilitiesRules, rulesList, blockerIssues, resourceKey, branch));
                breakdown.setBlockerSonarQubeCodeSmellsIssuesPerRule(getIssuesPerRuleList(blockerCodeSmellsRules, rulesList, blockerIssues, resourceKey, branch));

                breakdown.setCriticalSonarQubeBugsIssuesPerRule(getIssuesPerRuleList(criticalBugsRules, rulesList, criticalIssues, resourceKey, branch));
                breakdown.setCriticalSonarQubeVulnerabilitiesIssuesPerRule(getIssuesPerRuleList(criticalVulnerabilitiesRules, rulesList, criticalIssues, resourceKey, branch));
                breakdown.setCriticalSonarQubeCodeSmellsIssuesPerRule(getIssuesPerRuleList(criticalCodeSmellsRules, rulesList, criticalIssues, resourceKey, branch));

                breakdown.setMajorSonarQubeBugsIssuesPerRule(getIssuesPerRuleList(majorBugsRules, rulesList, majorIssues, resourceKey, branch));
                breakdown.setMajorSonarQubeVulnerabilitiesIssuesPerRule(getIssuesPerRuleList(majorVulnerabilitiesRules, rulesList, majorIssues, resourceKey, branch));
                breakdown.setMajorSonarQubeCodeSmellsIssuesPerRule(getIssuesPerRuleList(majorCodeSmellsRules, rulesList, majorIssues, resourceKey, branch));

                breakdown.setMinorSonarQubeBugsIssuesPerRule(getIssuesPerRuleList(minorBugsRules, rulesList, minorIssues, resourceKey, branch));
                breakdown.setMinorSonarQubeVulnerabilitiesIssuesPerRule(getIssuesPerRuleList(minorVulnerabilitiesRules, rulesList, minorIssues, resourceKey, branch));
                breakdown.setMinorSonarQubeCodeSmellsIssuesPerRule(getIssuesPerRuleList(minorCodeSmellsRules, rulesList, minorIssues, resourceKey, branch));

                breakdown.setInfoSonarQubeBugsIssuesPerRule(getIssuesPerRuleList(infoBugsRules, rulesList, infoIssues, resourceKey, branch));
                breakdown.setInfoSonarQubeVulnerabilitiesIssuesPerRule(getIssuesPerRuleList(infoVulnerabilitiesRules, rulesList, infoIssues, resourceKey, branch));
                breakdown.setInfoSonarQubeCodeSmellsIssuesPerRule(getIssuesPerRuleList(infoCodeSmellsRules, rulesList, infoIssues, resourceKey, branch));

                // Stable sort: issues of the same severity keep their fetch order. Hotspots carry
                // their rule's severity and so fall among the matching severity group.
                List<Issues.Issue> sortedIssues = sortSonarQubeIssuesBySeverity(listIssues);
                breakdown.setIssueList(sortedIssues);

                breakdown.setRulesObjects(rulesList);
                // Counts the distinct rule keys collected from all detailed responses, not the
                // entries of allPerRuleList.
                breakdown.setTotalRulesCount((long) rulesList.size());
            }
            return breakdown;
        } catch (Exception e) {
            LOGGER.error("Error getting SonarQubeIssueBreakdown, we throw a SonarQubeException");
            throw new SonarQubeException(e);
        }
    }

    /**
     * Sorts by position in the BLOCKER to INFO list. A severity not in that list, null included,
     * gets index -1 and so sorts before BLOCKER.
     */
    private static List<SonarQubeIssuesPerRule> sortSonarQubeIssuesPerRuleListBySeverity(List<SonarQubeIssuesPerRule> issuesPerRule) {
        List<Common.Severity> sortedSeverities = Arrays.asList(Common.Severity.BLOCKER, Common.Severity.CRITICAL, Common.Severity.MAJOR, Common.Severity.MINOR, Common.Severity.INFO);

        return issuesPerRule.stream()
                .sorted(Comparator.comparing(rule -> sortedSeverities.indexOf(rule.getSeverity())))
                .collect(Collectors.toList());
    }

    /**
     * Same ordering rule for issues. Because the sort is stable, issues of equal severity stay in
     * their input order.
     */
    private static List<Issues.Issue> sortSonarQubeIssuesBySeverity(List<Issues.Issue> issues) {
        List<Common.Severity> sortedSeverities = Arrays.asList(Common.Severity.BLOCKER, Common.Severity.CRITICAL, Common.Severity.MAJOR, Common.Severity.MINOR, Common.Severity.INFO);

        return issues.stream()
                .sorted(Comparator.comparing(issue -> sortedSeverities.indexOf(issue.getSeverity())))
                .collect(Collectors.toList());
    }

    private Long getTotalValuesByMap(Map<String, Long> totalRuleIssues) {
        // Each count is narrowed to int and summed as an int before widening, so the total is
        // exact only while each count and the running sum fit in an int.
        return (long) totalRuleIssues.values().stream().mapToInt(Long::intValue).sum();
    }

    /**
     * Returns a new list of the issues of the given type, in their original order. Empty input
     * gives an empty list.
     */
    private List<Issues.Issue> getIssuesByType(List<Issues.Issue> issues, Common.RuleType type) {
        List<Issues.Issue> result = new ArrayList<>();
        issues.forEach(i -> {
            if (i.getType().equals(type)) {
                result.add(i);
            }
        });
        return result;
    }

    /**
     * Builds one entry for each rule key in the count map by scanning the whole issue list. The
     * issue count comes from the map, not from how many issues matched.
     */
    private List<SonarQubeIssuesPerRule> getIssuesPerRuleList(Map<String, Long> issues, Map<String, Common.Rule> rulesMap, List<Issues.Issue> issueList, List<String> resources, String branch ) throws SonarQubeException {
        List<SonarQubeIssuesPerRule> issuesPerRuleList = new ArrayList<>();
        // The server version is read once per call and used in every issue link built below.
        String sqVersion = SonarQubeServerManager.getSonarQubeVersion(wsClient);

        issues.forEach((rule, count) -> {
            SonarQubeIssuesPerRule issuesPerRule = new SonarQubeIssuesPerRule();
            issuesPerRule.setRuleKey(rule);

            List<Issues.Issue> issuesListForRule = new ArrayList<>();
            List<String> allRuleIssues = new ArrayList<>();

            issueList.forEach(i -> {
                // The rule key is compared without regard to case against the issue, but looked up
                // in rulesMap by exact key. An issue passes only if both checks succeed.
                if ((i.getRule().equalsIgnoreCase(rule)) && (rulesMap.containsKey(rule))) {
                    // When several issues match, each one overwrites the type, severity and link,
                    // so the last match decides them.
                    issuesPerRule.setRuleType(i.getType());
                    issuesPerRule.setSeverity(i.getSeverity());
                    issuesPerRule.setRuleMessage(rulesMap.get(rule).getName());
                    issuesPerRule.setRuleLanguage(rulesMap.get(rule).getLang());
                    issuesPerRule.setRuleLanguageName(rulesMap.get(rule).getLangName());
                    issuesPerRule.setRuleStatus(rulesMap.get(rule).getStatus());
                    issuesPerRule.setIssueCount(count);
                    String severity;
                    // Hotspot links get an empty severity, so the link does not filter by
                    // severity.
                    if (i.getType() == Common.RuleType.SECURITY_HOTSPOT){
                        severity = "";
                    } else {
                        severity = i.getSeverity().name();
                    }

                    // A single resource gets a project link that includes the branch. Several
                    // resources get a multi-project link with an empty second list and no branch.
                    if (resources.size() == 1) {
                        issuesPerRule.setIssuesUrl(SonarQubeURLManager.getIssuesUrlWithSeverity(wsClient.wsConnector().baseUrl(), resources.get(0), sqVersion, rule, branch, severity));
                    } else {
                        issuesPerRule.setIssuesUrl(SonarQubeURLManager.getIssuesWithSeverityMultiProjectUrl(wsClient.wsConnector().baseUrl(), resources, Collections.emptyList(), sqVersion, rule, severity));
                    }

                    issuesListForRule.add(i);
                    allRuleIssues.add(i.getKey());
                }

            });
            issuesPerRule.setIssueList(issuesListForRule);
            issuesPerRule.setIssuesKeysList(allRuleIssues);
            // Rules with no matching issue never get a message set, so they are dropped; this
            // happens, for example, when paging stopped before their issues were read.
            if (ParamsUtils.hasValue(issuesPerRule.getRuleMessage())) {
                issuesPerRuleList.add(issuesPerRule);
            }
        });
        return sortSonarQubeIssuesPerRuleListBySeverity(issuesPerRuleList);
    }

    /**
     * Servers up to 7.6 use the "authors" facet and later ones use "author". Example: "7.6.0"
     * gives major 7 and minor 6, which selects "authors", and "10.1" gives major 10. A non-numeric
     * version throws NumberFormatException, which is not caught here. If the version lookup fails, the default
     * "author" is kept.
     */
    protected static String getAuthorFacetsParam(WsClient client) {
        String facetsParam = "author";
        try {
            String sqVersion = SonarQubeServerManager.getSonarQubeVersion(client);
            int sqMajor = Integer.parseInt(sqVersion.split("\\.")[0]);
            // A version string without a dot makes this index fail with
            // ArrayIndexOutOfBoundsException, which, like NumberFormatException, is not caught
            // here.
            int sqMinor = Integer.parseInt(sqVersion.split("\\.")[1]);
            if ((sqMajor <= 6) || (sqMajor == 7 && sqMinor<=6)) {
                facetsParam = "authors";
            }
        } catch (SonarQubeException e) {
            LOGGER.error("Error getting SonarQube version to check author param, reason -> {}", e.getMessage());
            LOGGER.debug("Error getting SonarQube version to check author param", e);
        }
        return facetsParam;
    }

    /**
     * Sorts entries by value in descending order into a LinkedHashMap so the order is kept.
     * Example: {a=2, b=5, c=1} gives b, a, c. Keys come from one map and are therefore unique, so
     * the merge function never runs, and equal values keep the source map's iteration order.
     */
    private Map<String, Long> sortByValue(Map<String, Long> hm) {
        return hm.entrySet()
                .stream()
                .sorted((i1, i2) -> i2.getValue().compareTo(i1.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey,
                        Map.Entry::getValue,
                        (e1, e2) -> e1, LinkedHashMap::new));
    }
}
