/*
 * Builds overview dashboards for a SonarQube server from its web services. It lists project keys
 * page by page and fetches measures, search facets and issue facets through one WsClient. It folds
 * these into maps of totals, per-project values, A-to-E distributions and locale-formatted
 * strings, which SonarQubeOverviewSummary and SonarQubeProjectSummary wrap. Default-branch data
 * comes from bulk measure searches in batches of 100 projects plus server-wide facets, while
 * branch data comes from one component request per project and is aggregated locally. The version
 * string fetched once in the constructor decides which filters and facets each request uses.
 */
package es.lornelio.managers;

import com.google.common.collect.Lists;
import com.google.gson.Gson;

import es.lornelio.api.SonarQubeLanguage;
import es.lornelio.api.SonarQubeLanguagesResponse;
import es.lornelio.api.SonarQubeOverviewSummary;
import es.lornelio.api.SonarQubeProjectSummary;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.MapUtil;

import java.time.Duration;
import java.time.Instant;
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
import org.sonar.api.utils.KeyValueFormat;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.ProjectTags;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.components.SearchProjectsRequest;
import org.sonarqube.ws.client.languages.ListRequest;
import org.sonarqube.ws.client.measures.ComponentRequest;
import org.sonarqube.ws.client.measures.SearchRequest;

/**
 * Instances hold only the client, the locale and the version read at construction; every public
 * call queries the server anew and nothing is cached between calls.
 */
public class SonarQubeOverviewManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeOverviewManager.class);

    /**
     * Shared by every request; its connector's base URL also decides whether the server is treated
     * as SonarCloud, and it is the base for the project links built in getOverviewProjectMeasures.
     */
    private final WsClient wsClient;
    /**
     * Every number and percentage formatted through FormatUtils uses this locale, so
     * formattedMeasures and the formatted distribution maps follow it.
     */
    private final Locale userLocale;
    /**
     * Read once at construction and never refreshed; isSonarQube7X and isSonarQubePrevious8x3
     * parse it on each call to choose request filters and facets.
     */
    private final String serverVersion;

    /**
     * SLF4J patterns; each {} is filled by the next logger argument, as in the paging loops below
     * where page number and page count are passed.
     */
    public static final String DEBUG_TOTAL_PROJECTS_MESSAGE = "Total projects found: {}";
    public static final String DEBUG_PAGE_SIZE_500_MESSAGE = "Page size:            500";
    public static final String DEBUG_TOTAL_PAGES_MESSAGE = "Total pages:          {}";
    public static final String DEBUG_REQUESTING_PAGE = "Requesting page {} of {}";
    public static final String DEBUG_ISSUE_COUNT_PER_RULE_MESSAGE = "--> {} for rule: {}";
    public static final String DEBUG_UNABLE_TO_GET_RULE = "Unable to get rule {}: {}";

    /**
     * Keys of the maps returned by the generateMeasureData methods; coveragePercent and
     * uncoveredPercent are percentages from 0 to 100, while the plain coverage and duplications
     * entries are ratios from 0 to 1.
     */
    public static final String MAP_COVERAGE_PERCENT = "coveragePercent";
    public static final String MAP_UNCOVERED_PERCENT = "uncoveredPercent";
    public static final String MAP_DUPLICATIONS = "duplications";
    public static final String MAP_DUPLICATIONS_RATING = "duplicationsRating";
    public static final String MAP_DUPLICATIONS_RATING_DISTRIBUTION = "duplicationsRatingDistribution";
    public static final String MAP_SIZE_RATING = "sizeRating";
    public static final String MAP_SIZE_RATING_DISTRIBUTION = "sizeRatingDistribution";
    public static final String MAP_MAINTAINABILITY_RATING = "maintainabilityRating";
    public static final String MAP_MAINTAINABILITY_RATING_DISTRIBUTION = "maintainabilityRatingDistribution";
    public static final String MAP_SECURITY_RATING = "securityRating";
    public static final String MAP_SECURITY_RATING_DISTRIBUTION = "securityRatingDistribution";
    public static final String MAP_SECURITY_REVIEW_RATING = "securityReviewRating";
    public static final String MAP_SECURITY_REVIEW_RATING_DISTRIBUTION = "securityReviewRatingDistribution";
    public static final String MAP_RELIABILITY_RATING = "reliabilityRating";
    public static final String MAP_RELIABILITY_RATING_DISTRIBUTION = "reliabilityRatingDistribution";
    public static final String MAP_COVERAGE_RATING_DISTRIBUTION = "coverageRatingDistribution";
    public static final String MAP_TOTAL_PROJECTS = "totalProjects";
    public static final String MAP_HEALTH_RATING = "healthRating";
    /**
     * The health distribution is stored under qualityGateDistribution, whatever the constant's
     * name suggests, because it holds counts per quality gate status such as OK and ERROR.
     */
    public static final String MAP_HEALTH_RATING_DISTRIBUTION = "qualityGateDistribution";

    /**
     * measures holds raw Long totals, while formattedMeasures holds the same totals as locale
     * strings plus the coverage and duplication percentages added later.
     */
    public static final String MAP_MEASURES = "measures";
    public static final String MAP_LOCALE_MEASURES = "formattedMeasures";
    public static final String MAP_ISSUES = "issues";

    /**
     * Sent as the resolved parameter of issue searches, so only unresolved issues are counted.
     */
    public static final String BOOLEAN_FALSE_STRING = "false";

    /**
     * Restricts search results to the TRK qualifier; it is sent only where isSonarCloud and
     * isSonarQubePrevious8x3 are both false, and elsewhere the qualifier is checked on each
     * returned component instead.
     */
    public static final String FILTER_TRK_QUALIFIER = "qualifier=TRK";

    /**
     * Severity names sent as issue search filters; generateIssuesDataForBranch makes one query per
     * name, five in all, plus one query without a severity.
     */
    public static final String SEVERITY_BLOCKER = "BLOCKER";
    public static final String SEVERITY_CRITICAL = "CRITICAL";
    public static final String SEVERITY_MAJOR = "MAJOR";
    public static final String SEVERITY_MINOR = "MINOR";
    public static final String SEVERITY_INFO = "INFO";

    /**
     * Quality gate values as the alert_status measure and facet return them; getProjectMeasures
     * encodes them as numbers, with OK 1, NONE 2 and ERROR or any other value 0.
     */
    public static final String STATUS_ERROR = "ERROR";
    public static final String STATUS_OK = "OK";
    public static final String STATUS_NONE = "NONE";

    public static final String FACET_LANGUAGES = "languages";
    /**
     * Facets requested by getFacets and getTotalNumberOfProjects; both copy this list before
     * appending security_review_rating, so the shared list itself is never changed.
     */
    protected static final List<String> OVERVIEW_FACETS = Arrays.asList("reliability_rating", "sqale_rating",
            "security_rating", FACET_LANGUAGES, "coverage", "duplicated_lines_density", "ncloc", "alert_status");

    /**
     * SonarQubeOverviewManager class constructor
     * <p>
     * This constructor makes it possible to use an existing WsCLient, to avoid creating one each time we connect to the SonarQube server.
     *
     * @param wsClient   WsClient object
     * @param userLocale User Locale
     * @throws SonarQubeException Generic SonarQubeManager Exception
     */
    public SonarQubeOverviewManager(final WsClient wsClient, final Locale userLocale) throws SonarQubeException {
        this.wsClient = wsClient;
        this.userLocale = userLocale;
        // Queried once here through the same client; all later version checks read this stored
        // string.
        this.serverVersion = SonarQubeServerManager.getSonarQubeVersion(wsClient);
    }

    /**
     * SonarQubeOverviewManager class constructor
     * <p>
     * This constructor will connect to the SonarQube server and store the version.
     *
     * @param serverUrl SonarQubeServer Url
     * @param token     SonarQube Authentication Token
     * @throws SonarQubeException Generic SonarQubeManager Exception
     */
    public SonarQubeOverviewManager(final String serverUrl, final String token, final Locale userLocale) throws SonarQubeException {
        this.userLocale = userLocale;
        // Builds a token-authenticated client for the given URL; the version query below needs
        // this client, so the assignment must stay before it.
        this.wsClient = WsClientFactories.getDefault().newClient(HttpConnector.newBuilder()
                .url(serverUrl)
                .token(token)
                .build());
        this.serverVersion = SonarQubeServerManager.getSonarQubeVersion(wsClient);
    }

    /**
     * Gets a SonarQubeOverviewSummary for all projects on default branch
     * <p>
     * This method will return an overview summary with aggregated KPIs on all projects of your SonarQube instance.
     *
     * @return SonarQubeOverviewSummary object
     */
    public SonarQubeOverviewSummary getOverviewSummary() {
        // Non-portfolio path: ratings and distributions come from server-wide facets, while totals
        // come from every key that getAllProjectKeys returns.
        final Map<String, Object> measures = generateMeasureDataForMainBranch(getAllProjectKeys());
        return new SonarQubeOverviewSummary(measures);
    }

    /**
     * Gets a SonarQubeOverviewSummary for all projects on a given branch
     * <p>
     * This method will return an overview summary with aggregated KPIs on all projects of your SonarQube instance.
     *
     * @param branch branch to get measures from
     * @return SonarQubeOverviewSummary object
     */
    public SonarQubeOverviewSummary getOverviewSummary(String branch) {
        Map<String, Object> measures;

        // A null branch takes the same non-portfolio main-branch path as the no-argument overload;
        // any other value, even an empty string, goes through per-project branch requests.
        if (branch == null) {
            measures = generateMeasureDataForMainBranch(getAllProjectKeys());
        } else {
            measures = generateMeasureDataForBranch(getAllProjectKeys(), branch);
        }

        return new SonarQubeOverviewSummary(measures);
    }

    /**
     * Gets a SonarQubeOverviewSummary for given project keys on default branch
     * <p>
     * This method will return an overview summary with aggregated KPIs on all projects of your SonarQube instance.
     *
     * @param projectKeys List of project keys to get data from (e.g. org:group:application)
     * @return SonarQubeOverviewSummary object
     */
    public SonarQubeOverviewSummary getOverviewSummary(final List<String> projectKeys) {
        // Delegates with a null branch, so the given keys always get the portfolio treatment.
        return getOverviewSummary(projectKeys, null);
    }

    /**
     * Gets a SonarQubeOverviewSummary for given project keys on a given branch
     * <p>
     * This method will return an overview summary with aggregated KPIs on the given projects.
     *
     * @param projectKeys List of project keys to get data from
     * @param branch      branch to get measures from
     * @return SonarQubeOverviewSummary object
     */
    public SonarQubeOverviewSummary getOverviewSummary(final List<String> projectKeys, String branch) {
        Map<String, Object> measures;

        // Unlike the all-project overloads, a null branch here takes the portfolio path, so
        // ratings are averaged over the given keys and distributions are rebuilt from their
        // measures instead of being taken from server-wide facets.
        if (branch == null) {
            measures = generatePortfolioMeasureDataForMainBranch(projectKeys);
        } else {
            measures = generateMeasureDataForBranch(projectKeys, branch);
        }

        return new SonarQubeOverviewSummary(measures);
    }

    /**
     * Gets a SonarQubeOverviewProjectSummary measures per project
     * <p>
     * This method will return an overview summary with aggregated KPIs on all projects of your SonarQube instance.
     *
     * @return List of SonarQubeOverviewProjectSummary
     */
    public List<SonarQubeProjectSummary> getOverviewProjectMeasures() {
        // Lists every project key first, which can cost up to 20 paged searches before any measure
        // is requested.
        return getOverviewProjectMeasures(getAllProjectKeys());
    }

    /**
     * Gets a SonarQubeOverviewProjectSummary measures per project
     * <p>
     * This method will return an overview summary with aggregated KPIs on all projects of your SonarQube instance.
     *
     * @param projectKeys projectKeys to get measures from
     * @return List of SonarQubeOverviewProjectSummary
     */
    public List<SonarQubeProjectSummary> getOverviewProjectMeasures(final List<String> projectKeys) {
        // Sends one bulk measure search per 100 keys; alert_status comes back encoded as 0, 1 or
        // 2, ratings as whole numbers, and ncloc_language_distribution is expanded into one entry
        // per language key.
        final Map<String, Map<String, Long>> measures = getProjectMeasures(projectKeys, Arrays.asList("ncloc", "ncloc_language_distribution", "bugs",
                "vulnerabilities", "security_hotspots", "code_smells", "duplicated_lines", "lines", "conditions_to_cover", "uncovered_conditions",
                "lines_to_cover", "uncovered_lines", "reliability_rating", "security_rating", "security_review_rating", "sqale_rating",
                "alert_status"));
        // Per-project strings in the user's locale; the summaries below are built from these
        // formatted values, while the raw map only decides which keys are included.
        final Map<String, Map<String, String>> formattedMeasures = FormatUtils.formatProjectMeasuresMap(measures, this.userLocale);
        // Project names and analysis dates; keys that the searches did not return fall back to
        // getDefaultProjectInformation below.
        final Map<String, Map<String, String>> information = getProjectInformation(projectKeys);
        // Language keys known to the server, used to pick the per-language line counts back out of
        // each project's mixed measure map.
        final List<String> languageKeys = getLanguageKeys();

        final List<SonarQubeProjectSummary> projectSummaryList = new ArrayList<>();
        // Iterates the caller's keys, so output order follows the input; getProjectMeasures seeds
        // an entry for every requested key, so projects without analysis data still appear with
        // zero defaults and alert_status 2.
        for (String projectKey : projectKeys) {
            if (measures.containsKey(projectKey)) {
                final Map<String, String> projectMeasures = formattedMeasures.get(projectKey);
                final Map<String, String> projectInformation = information.getOrDefault(projectKey, getDefaultProjectInformation(projectKey));
                SonarQubeProjectSummary projectSummary = new SonarQubeProjectSummary(projectKey, projectMeasures, projectInformation);
                projectSummary.setLanguageDistribution(getLanguageDistributionFromMeasuresMap(projectMeasures, languageKeys));
                // The link is built from the connector base URL and the stored version, and both
                // are handed to SonarQubeURLManager to shape the URL.
                projectSummary.setUrl(SonarQubeURLManager.getProjectUrl(wsClient.wsConnector().baseUrl(), projectKey, serverVersion));
                projectSummaryList.add(projectSummary);
            }
        }
        return projectSummaryList;
    }

    /**
     * Keeps only entries whose key is a known language, so metric entries such as ncloc or bugs in
     * the same map are left out. For example, keys java, xml and bugs with known languages java
     * and js yield just java. Values stay the already formatted strings.
     */
    private Map<String, String> getLanguageDistributionFromMeasuresMap(final Map<String, String> projectMeasures, final List<String> languageKeys) {
        final Map<String, String> languageDistribution = new HashMap<>();
        for (String languageKey : languageKeys) {
            if (projectMeasures.containsKey(languageKey)) {
                languageDistribution.put(languageKey, projectMeasures.get(languageKey));
            }
        }
        return languageDistribution;
    }

    /**
     * Calls the languages list service, whose answer arrives here as raw JSON, and parses it with
     * Gson into SonarQubeLanguagesResponse; only each language's key is kept. Each call makes one
     * request.
     */
    private List<String> getLanguageKeys() {
        final List<String> languageKeys = new ArrayList<>();
        ListRequest listRequest = new ListRequest();
        String languagesResponse = wsClient.languages().list(listRequest);
        SonarQubeLanguagesResponse languages = new Gson().fromJson(languagesResponse, SonarQubeLanguagesResponse.class);
        for (SonarQubeLanguage language : languages.getLanguages()) {
            languageKeys.add(language.getKey());
        }
        LOGGER.debug("available languages: {}", languageKeys);
        return languageKeys;
    }

    /**
     * Fallback for projects missing from the getProjectInformation result: the key doubles as the
     * name and the analysis date is empty.
     */
    private Map<String, String> getDefaultProjectInformation(final String projectKey) {
        final Map<String, String> projectInformation = new HashMap<>();
        projectInformation.put("name", projectKey);
        projectInformation.put("date", "");
        return projectInformation;
    }

    /**
     * Returns a list with all the projects keys present in the current SonarQube instance
     *
     * @return a List with project keys
     */
    public List<String> getAllProjectKeys() {
        // Start time, used only for the elapsed-seconds debug line at the end.
        Instant start = Instant.now();

        final SearchProjectsRequest searchProjectsRequest = new SearchProjectsRequest();
        // The qualifier filter is sent only to SonarQube 8.3 and later; on SonarCloud or older
        // servers, the check in the loop below accepts every returned component instead.
        if (!SonarQubeURLManager.isSonarCloud(wsClient.wsConnector().baseUrl()) && !isSonarQubePrevious8x3()) {
            searchProjectsRequest.setFilter(FILTER_TRK_QUALIFIER);
        }
        // Page size 500; the first request carries no page number, so it gets the first page, and
        // the loop below starts from page 2.
        searchProjectsRequest.setPs("500");

        final Components.SearchProjectsWsResponse searchProjectsWsResponse = wsClient.components().searchProjects(searchProjectsRequest);

        List<String> projectKeys = new ArrayList<>();
        for (Components.Component component : searchProjectsWsResponse.getComponentsList()) {
            // Where the TRK filter was sent, this also drops any non-TRK component the server
            // returned anyway, logging each one as a warning.
            if (SonarQubeURLManager.isSonarCloud(wsClient.wsConnector().baseUrl()) || isSonarQubePrevious8x3() || component.getQualifier().equals("TRK")) {
                projectKeys.add(component.getKey());
            } else {
                LOGGER.warn("Ignoring {} as it is not a project, qualifier is {}", component.getKey(), component.getQualifier());
            }
        }

        // Without paging information, only the first page of up to 500 keys is returned.
        if (searchProjectsWsResponse.hasPaging()) {
            Integer totalProjects = searchProjectsWsResponse.getPaging().getTotal();
            LOGGER.debug(DEBUG_TOTAL_PROJECTS_MESSAGE, totalProjects);
            LOGGER.debug(DEBUG_PAGE_SIZE_500_MESSAGE);

            if (totalProjects > 10000) {
                LOGGER.warn("Found {} projects and limit is 10000 projects. We will only return the first 10000 projects!", totalProjects);
            }

            // Pages needed at 500 per page. For example, 1234 projects gives ceil(2.468) = 3
            // pages, so pages 2 and 3 follow; 12000 projects gives 24 pages, capped to 20 below,
            // so at most 10000 keys are returned.
            Double totalPages = Math.ceil(totalProjects / 500.0);
            LOGGER.debug(DEBUG_TOTAL_PAGES_MESSAGE, totalPages);

            // Only the first 20 pages (10000 projects) are requested
            Double maxPages = Math.min(totalPages, 20);
            // The int counter is compared with the boxed Double, which is unboxed for the
            // comparison; a fresh request is built for each page instead of changing the first
            // one.
            for (int i = 2; i <= maxPages; i++) {
                LOGGER.debug(DEBUG_REQUESTING_PAGE, i, maxPages);
                final SearchProjectsRequest searchProjectsRequestByPage = new SearchProjectsRequest();
                if (!SonarQubeURLManager.isSonarCloud(wsClient.wsConnector().baseUrl()) && !isSonarQubePrevious8x3()) {
                    searchProjectsRequestByPage.setFilter(FILTER_TRK_QUALIFIER);
                }
                searchProjectsRequestByPage.setPs("500");
                searchProjectsRequestByPage.setP(Integer.toString(i));

                final Components.SearchProjectsWsResponse responseByPage = wsClient.components().searchProjects(searchProjectsRequestByPage);
                for (Components.Component component : responseByPage.getComponentsList()) {
                    // Keys already collected are skipped, so a project seen on two pages appears
                    // once; contains scans the list, so each page costs time in proportion to the
                    // keys gathered so far.
                    if ((SonarQubeURLManager.isSonarCloud(wsClient.wsConnector().baseUrl()) || isSonarQubePrevious8x3() || component.getQualifier().equals("TRK"))
                            && !projectKeys.contains(component.getKey())) {
                        projectKeys.add(component.getKey());
                    } else {
                        LOGGER.warn("Ignoring {} as it is not a project, qualifier is {}", component.getKey(), component.getQualifier());
                    }
                }
            }
        }

        // Whole seconds, truncated, so 1999 ms is logged as 1 s.
        long seconds = Duration.between(start, Instant.now()).toMillis() / 1000;
        LOGGER.debug("Total projects retrieved: {} ( Elapsed time: {} s )", projectKeys.size(), seconds);
        return projectKeys;
    }

    /**
     * Gets project information from SonarQube server
     *
     * @param projectKeys List of projects to get from
     * @return Map with project information, each value is another Map with project details (name, analysis date...)
     */
    public Map<String, Map<String, String>> getProjectInformation(final List<String> projectKeys) {
        Instant start = Instant.now();

        // Only keys listed in projectKeys get an entry; each value holds the project name under
        // name and the analysis date string under date.
        final Map<String, Map<String, String>> projectInformation = new HashMap<>();

        final SearchProjectsRequest searchProjectsRequest = new SearchProjectsRequest();
        searchProjectsRequest.setPs("500");
        if (!SonarQubeURLManager.isSonarCloud(wsClient.wsConnector().baseUrl()) && !isSonarQubePrevious8x3()) {
            searchProjectsRequest.setFilter(FILTER_TRK_QUALIFIER);
        }
        // Requests the _all field set so that each component carries its analysis date alongside
        // its name.
        searchProjectsRequest.setF(Collections.singletonList("_all"));

        final Components.SearchProjectsWsResponse searchProjectsWsResponse = wsClient.components().searchProjects(searchProjectsRequest);

        for (Components.Component component : searchProjectsWsResponse.getComponentsList()) {
            // Components outside the requested keys are ignored; contains on a List scans it, so
            // long key lists make this loop slower.
            if (projectKeys.contains(component.getKey())) {
                final Map<String, String> project = new HashMap<>();
                project.put("name", component.getName());
                project.put("date", component.getAnalysisDate());
                projectInformation.put(component.getKey(), project);
            }
        }

        if (searchProjectsWsResponse.hasPaging()) {
            Integer totalProjects = searchProjectsWsResponse.getPaging().getTotal();
            LOGGER.debug(DEBUG_TOTAL_PROJECTS_MESSAGE, totalProjects);
            LOGGER.debug(DEBUG_PAGE_SIZE_500_MESSAGE);

            // A primitive double here, unlike the Double in the other paging methods; for example,
            // 2600 projects gives ceil(5.2) = 6 pages.
            double totalPages = Math.ceil(totalProjects / 500.0);
            LOGGER.debug(DEBUG_TOTAL_PAGES_MESSAGE, totalPages);

            // Perform a project search per key if the total number of pages is bigger than the number of projects
            if (totalPages > projectKeys.size()) {
                // This branch runs when pages outnumber keys. For example, with 6 pages and 2
                // keys, at most 2 key searches replace 5 page requests; keys already found on the
                // first page are not searched again.
                for (String projectKey : projectKeys) {
                    if (!projectInformation.containsKey(projectKey)) {
                        LOGGER.debug("Requesting project information for {}", projectKey);
                        // The shared request is reused, so this query filter takes the place of
                        // the TRK filter and each iteration overwrites it with its own key; the
                        // results are still checked against projectKeys, so only requested
                        // projects are stored.
                        searchProjectsRequest.setFilter(String.format("query=%s", projectKey));
                        final Components.SearchProjectsWsResponse responseByKey = wsClient.components().searchProjects(searchProjectsRequest);
                        for (Components.Component component : responseByKey.getComponentsList()) {
                            if (projectKeys.contains(component.getKey())) {
                                final Map<String, String> project = new HashMap<>();
                                project.put("name", component.getName());
                                project.put("date", component.getAnalysisDate());
                                projectInformation.put(component.getKey(), project);
                            }
                        }
                    } else {
                        LOGGER.debug("Project information already retrieved for {}", projectKey);
                    }
                }
            } else {
                // Retrieve information by page instead of by project
                for (int i = 2; i <= totalPages; i++) {
                    LOGGER.debug(DEBUG_REQUESTING_PAGE, i, totalPages);

                    // The page number is set on the same request used for the first page, so
                    // filter, fields and page size carry over; unlike getAllProjectKeys, there is
                    // no 20-page cap here.
                    searchProjectsRequest.setP(Integer.toString(i));

                    final Components.SearchProjectsWsResponse responseByPage = wsClient.components().searchProjects(searchProjectsRequest);
                    for (Components.Component component : responseByPage.getComponentsList()) {
                        if (projectKeys.contains(component.getKey())) {
                            final Map<String, String> project = new HashMap<>();
                            project.put("name", component.getName());
                            project.put("date", component.getAnalysisDate());
                            projectInformation.put(component.getKey(), project);
                        }
                    }
                }
            }
        }

        long milliseconds = Duration.between(start, Instant.now()).toMillis();
        LOGGER.debug("Project information retrieved for {} projects", projectInformation.size());
        LOGGER.debug("Elapsed time to get project information: {} ms   ({} s)", milliseconds, milliseconds / 1000);
        return projectInformation;
    }

    /**
     * Gets the total measures for the given projects
     *
     * @param projectKeys List of project keys to get data from (e.g. org:group:application)
     * @param metricKeys  List of metric keys to get (e.g. vulnerabilities, bugs, code_smells...)
     * @return a Map<metric,total>
     */
    public Map<String, Long> getTotalMeasures(final List<String> projectKeys, final List<String> metricKeys) {
        Instant start = Instant.now();
        LOGGER.debug("Getting total measures for {} projects", projectKeys.size());

        // One map holds several kinds of entry: requested metric totals, per-language line counts,
        // rating buckets keyed like reliability_rating_A, duplications_rating_ and
        // coverage_rating_ buckets, bare size bucket names from toSizeRating, and quality gate
        // counts keyed by status.
        Map<String, Long> totalMeasures = new HashMap<>();
        for (String metricKey : metricKeys) {
            totalMeasures.put(metricKey, 0L);
        }
        // OK and ERROR are seeded so that quality gate counts read as 0 when no project reports
        // them.
        totalMeasures.put(STATUS_OK, 0L);
        totalMeasures.put(STATUS_ERROR, 0L);

        // Use partition to send requests that contain at most 100 projects
        List<List<String>> projectKeysSubList = Lists.partition(projectKeys, 100);
        for (List<String> subList : projectKeysSubList) {
            SearchRequest searchRequest = new SearchRequest();
            searchRequest.setMetricKeys(metricKeys);
            searchRequest.setProjectKeys(subList);

            final Measures.SearchWsResponse searchWsResponse = wsClient.measures().search(searchRequest);
            for (Measures.Measure measure : searchWsResponse.getMeasuresList()) {
                LOGGER.trace("Key: {} ... Value: {}", measure.getMetric(), measure.getValue());
                if (measure.getMetric().equals("ncloc_language_distribution")) {
                    // KeyValueFormat parses the key=value;key=value form, for example
                    // java=1200;xml=40. Adding across projects gives per-language line totals, so
                    // java=1200 and java=300 from two projects yield java 1500.
                    final Map<String, String> langMap = KeyValueFormat.parse(measure.getValue());
                    for (String key : langMap.keySet()) {
                        final Long value = Long.parseLong(langMap.get(key));
                        if (totalMeasures.containsKey(key)) {
                            totalMeasures.put(key, totalMeasures.get(key) + value);
                        } else {
                            totalMeasures.put(key, value);
                        }
                    }
                } else if (measure.getMetric().equals("reliability_rating") || measure.getMetric().equals("security_rating")
                        || measure.getMetric().equals("sqale_rating") || measure.getMetric().equals("security_review_rating")) {
                    // Two things are kept per rating: the running sum of values, later divided by
                    // the project count for portfolio averages, and a per-letter count. For
                    // example, 1.0, 3.0 and 3.0 sum to 7, add 1 to the bucket for 1 and 2 to the
                    // bucket for 3. Values are truncated to whole numbers.
                    totalMeasures.put(measure.getMetric(), totalMeasures.getOrDefault(measure.getMetric(), 0L) + (long) Double.parseDouble(measure.getValue()));
                    long rating = (long) Double.parseDouble(measure.getValue());
                    String ratingStr = measure.getMetric() + "_" + FormatUtils.toRating(rating);
                    if (totalMeasures.containsKey(ratingStr)) {
                        totalMeasures.put(ratingStr, totalMeasures.get(ratingStr) + 1);
                    } else {
                        totalMeasures.put(ratingStr, 1L);
                    }
                } else if (measure.getMetric().equals("duplicated_lines_density")) {
                    // A value that is not a number is logged and skipped, so that project adds to
                    // no duplication bucket; the density is passed as returned, in the percentage
                    // scale toDuplicationsRating receives elsewhere after a ratio is multiplied by
                    // 100.
                    try {
                        double duplicationDensity = Double.parseDouble(measure.getValue());
                        String ratingStr = "duplications_rating_" + FormatUtils.toDuplicationsRating(duplicationDensity);
                        if (totalMeasures.containsKey(ratingStr)) {
                            totalMeasures.put(ratingStr, totalMeasures.get(ratingStr) + 1);
                        } else {
                            totalMeasures.put(ratingStr, 1L);
                        }
                    } catch (NumberFormatException e) {
                        LOGGER.error("Error parsing measure", e);
                    }
                } else if (measure.getMetric().equals("coverage")) {
                    try {
                        double coverageValue = Double.parseDouble(measure.getValue());
                        String ratingStr = "coverage_rating_" + FormatUtils.toCoverageRating(coverageValue);
                        if (totalMeasures.containsKey(ratingStr)) {
                            totalMeasures.put(ratingStr, totalMeasures.get(ratingStr) + 1);
                        } else {
                            totalMeasures.put(ratingStr, 1L);
                        }
                    } catch (NumberFormatException e) {
                        LOGGER.error("Error parsing measure", e);
                    }
                } else if (measure.getMetric().equals("alert_status")) {
                    // The raw status string is the key, so OK and ERROR add to the seeded counters
                    // and any other status, such as NONE, starts its own counter.
                    String ratingStr = measure.getValue();
                    if (totalMeasures.containsKey(ratingStr)) {
                        totalMeasures.put(ratingStr, totalMeasures.get(ratingStr) + 1);
                    } else {
                        totalMeasures.put(ratingStr, 1L);
                    }
                } else if (measure.getMetric().equals("ncloc")) {
                    // Relies on ncloc being pre-seeded from metricKeys. The line count is added to
                    // the total, and the project is counted once under the bucket name that
                    // toSizeRating returns.
                    totalMeasures.put(measure.getMetric(), totalMeasures.get(measure.getMetric()) + Long.parseLong(measure.getValue()));
                    long ncloc = Long.parseLong(measure.getValue());
                    String ratingStr = FormatUtils.toSizeRating(ncloc);
                    if (totalMeasures.containsKey(ratingStr)) {
                        totalMeasures.put(ratingStr, totalMeasures.get(ratingStr) + 1);
                    } else {
                        totalMeasures.put(ratingStr, 1L);
                    }
                } else {
                    // Any other metric is summed as a whole number; unlike the duplication and
                    // coverage branches, a non-integer value here throws NumberFormatException out
                    // of the method.
                    final Long currentMetric = totalMeasures.getOrDefault(measure.getMetric(), 0L);
                    Long value = Long.parseLong(measure.getValue());
                    value += currentMetric;
                    totalMeasures.put(measure.getMetric(), value);
                }
            }
        }
        long seconds = Duration.between(start, Instant.now()).toMillis() / 1000;
        LOGGER.debug("Total measures retrieved {} ( Elapsed time: {} s )", totalMeasures.size(), seconds);
        return totalMeasures;
    }

    /**
     * Gets measures for each project
     *
     * @param projectKeys List of project keys to get data from (e.g. org:group:application)
     * @param metricKeys  List of metric keys to get (e.g. vulnerabilities, bugs, code_smells...)
     * @return a Map<project,Map<metric,value>>
     */
    public Map<String, Map<String, Long>> getProjectMeasures(final List<String> projectKeys, final List<String> metricKeys) {
        Instant start = Instant.now();
        LOGGER.debug("Getting project measures for {} projects", projectKeys.size());

        // Every requested key gets a seeded map before any request, so a project with no returned
        // measures still appears with zeros and alert_status 2, the code used for NONE.
        Map<String, Map<String, Long>> projectMeasures = new HashMap<>();
        for (String projectKey : projectKeys) {
            final Map<String, Long> measures = new HashMap<>();
            for (String metricKey : metricKeys) {
                if (metricKey.equals("alert_status")) {
                    measures.put(metricKey, 2L);
                } else {
                    measures.put(metricKey, 0L);
                }
            }
            projectMeasures.put(projectKey, measures);
        }

        // Use partition to send requests that contain at most 100 projects
        List<List<String>> projectKeysSubLists = Lists.partition(projectKeys, 100);
        for (List<String> subList : projectKeysSubLists) {
            SearchRequest searchRequest = new SearchRequest();
            searchRequest.setMetricKeys(metricKeys);
            searchRequest.setProjectKeys(subList);

            final Measures.SearchWsResponse searchWsResponse = wsClient.measures().search(searchRequest);
            for (Measures.Measure measure : searchWsResponse.getMeasuresList()) {
                LOGGER.debug("Project: {} ... Key: {} ... Value: {}", measure.getComponent(), measure.getMetric(), measure.getValue());
                // Finds the map seeded above by the measure's component key; values are written in
                // place into that inner map.
                final Map<String, Long> measures = projectMeasures.get(measure.getComponent());
                if (measure.getMetric().equals("ncloc_language_distribution")) {
                    final Map<String, String> langMap = KeyValueFormat.parse(measure.getValue());
                    for (String key : langMap.keySet()) {
                        final Long value = Long.parseLong(langMap.get(key));
                        if (measures.containsKey(key)) {
                            measures.put(key, measures.get(key) + value);
                        } else {
                            measures.put(key, value);
                        }
                    }
                } else if (measure.getMetric().equals("reliability_rating") || measure.getMetric().equals("security_rating")
                        || measure.getMetric().equals("sqale_rating") || measure.getMetric().equals("security_review_rating")) {
                    // Ratings arrive as decimal strings such as 3.0 and are stored truncated, here
                    // 3.
                    long rating = (long) Double.parseDouble(measure.getValue());
                    measures.put(measure.getMetric(), rating);
                } else if (measure.getMetric().equals("alert_status")) {
                    // Encoding: OK becomes 1, NONE becomes 2, and ERROR or any other status stays
                    // 0.
                    Long status = 0L;
                    if (measure.getValue().equals(STATUS_OK)) {
                        status = 1L;
                    } else if (measure.getValue().equals(STATUS_NONE)) {
                        status = 2L;
                    }
                    measures.put(measure.getMetric(), status);
                } else {
                    // A metric whose value is not a whole number is logged and keeps its seeded 0.
                    try {
                        long value = Long.parseLong(measure.getValue());
                        measures.put(measure.getMetric(), value);
                    } catch (NumberFormatException e) {
                        LOGGER.warn("Metric {} type for project {} is not a long value, unable to sumarize it!", measure.getMetric(), measure.getComponent());
                    }
                }
            }
        }
        long seconds = Duration.between(start, Instant.now()).toMillis() / 1000;
        LOGGER.debug("Total measures retrieved {} ( Elapsed time: {} s )", projectMeasures.size(), seconds);
        return projectMeasures;
    }

    /**
     * Gets the overview facets (ratings, languages, coverage, duplications, size and quality gate) for all projects
     *
     * @return Facets with project counts for each overview property
     */
    public Common.Facets getFacets() {
        // Copied so the optional facet can be appended without changing the shared constant list.
        final List<String> facetsSearch = new ArrayList<>(OVERVIEW_FACETS);
        // The facet is added whenever the version does not start with 7., including when the
        // version is null.
        if (!isSonarQube7X()) {
            facetsSearch.add("security_review_rating");
        }
        SearchProjectsRequest searchProjectsRequest = new SearchProjectsRequest();
        // No project keys are passed, so the facets cover every project the search matches,
        // whatever keys the caller works with later; only the facets of the response are used.
        searchProjectsRequest.setFacets(facetsSearch);
        if (!SonarQubeURLManager.isSonarCloud(wsClient.wsConnector().baseUrl()) && !isSonarQubePrevious8x3()) {
            searchProjectsRequest.setFilter(FILTER_TRK_QUALIFIER);
        }
        final Components.SearchProjectsWsResponse searchProjectsWsResponse = wsClient.components().searchProjects(searchProjectsRequest);

        return searchProjectsWsResponse.getFacets();
    }

    /**
     * Gets the distribution of a given field
     *
     * @param facets   Facets object obtained from getFacets
     * @param property property for which to get the distribution
     * @return a map with values distribution (e.g. java:2, xml:1, js:1...)
     */
    public Map<String, Long> getFacetDistribution(final Common.Facets facets, final String property) {
        Map<String, Long> distribution = new HashMap<>();
        // Reads the facet whose property matches; if no facet has that property, the result is an
        // empty map.
        for (Common.Facet facet : facets.getFacetsList()) {
            if (facet.getProperty().equals(property)) {
                for (int i = 0; i < facet.getValuesList().size(); i++) {
                    distribution.put(facet.getValues(i).getVal(), facet.getValues(i).getCount());
                }
            }
        }

        // Order by number of occurrences
        return distribution.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue(Comparator.reverseOrder()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> v1, LinkedHashMap::new));
    }

    /**
     * Gets the size rating distribution facet
     *
     * @param facets object obtained from getFacets
     * @return a map with the number of projects per size rating (XS, S, M, L, XL)
     */
    public Map<String, Long> getSizeRatingDistribution(final Common.Facets facets) {
        Map<String, Long> distribution = new HashMap<>();
        for (Common.Facet facet : facets.getFacetsList()) {
            // Reads the first five facet values by position as XS, S, M, L and XL, so the ncloc
            // facet must list at least five buckets in that order; fewer values throw an index
            // error.
            if (facet.getProperty().equals("ncloc")) {
                distribution.put("XS", facet.getValues(0).getCount());
                distribution.put("S", facet.getValues(1).getCount());
                distribution.put("M", facet.getValues(2).getCount());
                distribution.put("L", facet.getValues(3).getCount());
                distribution.put("XL", facet.getValues(4).getCount());
            }
        }
        return distribution;
    }

    /**
     * Gets the rating distribution facet
     *
     * @param facets   object obtained from getFacets
     * @param property rating property to get the distribution (e.g. reliability, sqale, security, coverage...)
     * @return a map with values distribution (e.g. A:800 B:300 C:150 D:20 E:5)
     */
    public Map<String, Long> getRatingDistribution(final Common.Facets facets, final String property) {
        Map<String, Long> distribution = new HashMap<>();
        for (Common.Facet facet : facets.getFacetsList()) {
            // For ratings other than coverage, the five positions map to A through E.
            if (facet.getProperty().equals(property) && !property.equals("coverage")) {
                distribution.put("A", facet.getValues(0).getCount());
                distribution.put("B", facet.getValues(1).getCount());
                distribution.put("C", facet.getValues(2).getCount());
                distribution.put("D", facet.getValues(3).getCount());
                distribution.put("E", facet.getValues(4).getCount());
            } else if (facet.getProperty().equals(property) && facet.getProperty().equals("coverage")) {
                distribution.put("NO_DATA", facet.getValues(0).getCount());
                distribution.put("E", facet.getValues(1).getCount());
                distribution.put("D", facet.getValues(2).getCount());
                distribution.put("C", facet.getValues(3).getCount());
                distribution.put("B", facet.getValues(4).getCount());
                distribution.put("A", facet.getValues(5).getCount());
            }
        }
        return distribution;
    }

    /**
     * Gets number of project for the given SonarQube Server
     *
     * @return number of projects
     */
    public Integer getTotalNumberOfProjects() {
        // Builds the same search as getFacets but reads only the paging total, the number of
        // matching components, limited to TRK on 8.3 and later; a response without paging gives
        // the protobuf default of 0.
        final List<String> facetsSearch = new ArrayList<>(OVERVIEW_FACETS);
        if (!isSonarQube7X()) {
            facetsSearch.add("security_review_rating");
        }
        final SearchProjectsRequest searchProjectsRequest = new SearchProjectsRequest();
        searchProjectsRequest.setFacets(facetsSearch);
        if (!SonarQubeURLManager.isSonarCloud(wsClient.wsConnector().baseUrl()) && !isSonarQubePrevious8x3()) {
            searchProjectsRequest.setFilter(FILTER_TRK_QUALIFIER);
        }
        final Components.SearchProjectsWsResponse response = wsClient.components().searchProjects(searchProjectsRequest);

        return response.getPaging().getTotal();
    }

    /**
     * Gets a list of all available project tags
     *
     * @return List of tag keys (string)
     */
    public List<String> getProjectTags() {
        final org.sonarqube.ws.client.projecttags.SearchRequest request = new org.sonarqube.ws.client.projecttags.SearchRequest();
        // One request for up to 100 tags; tags beyond the first 100 are not fetched.
        request.setPs("100");
        final ProjectTags.SearchResponse response = wsClient.projectTags().search(request);
        LOGGER.debug("Total project tags retrieved: {}", response.getTagsCount());

        return response.getTagsList();
    }

    /**
     * Gets all the project keys that contain the given tag
     *
     * @param projectTag tag to look for, only a single tag is supported
     * @return List of project keys
     */
    public List<String> getProjectKeysForTag(String projectTag) {
        final List<String> projectKeys = new ArrayList<>();
        final SearchProjectsRequest searchProjectsRequest = new SearchProjectsRequest();
        // Only a tag filter is sent, never the TRK filter, so the qualifier is checked on each
        // component below, even on newer servers.
        searchProjectsRequest.setFilter(String.format("tags=%s", projectTag));
        searchProjectsRequest.setPs("500");
        final Components.SearchProjectsWsResponse searchProjectsWsResponse = wsClient.components().searchProjects(searchProjectsRequest);
        for (Components.Component component : searchProjectsWsResponse.getComponentsList()) {
            // A project is kept only if its own tag list holds the exact tag, in addition to the
            // qualifier rule used elsewhere.
            if ((SonarQubeURLManager.isSonarCloud(wsClient.wsConnector().baseUrl()) || isSonarQubePrevious8x3() || component.getQualifier().equals("TRK"))
                    && component.getTags().getTagsList().contains(projectTag)) {
                projectKeys.add(component.getKey());
            }
        }

        if (searchProjectsWsResponse.hasPaging()) {
            Integer totalProjects = searchProjectsWsResponse.getPaging().getTotal();
            LOGGER.debug(DEBUG_TOTAL_PROJECTS_MESSAGE, totalProjects);
            LOGGER.debug(DEBUG_PAGE_SIZE_500_MESSAGE);

            // Paging here has no 20-page cap; for example, 1100 tagged projects means 3 pages
            // fetched in total.
            Double totalPages = Math.ceil(totalProjects / 500.0);
            LOGGER.debug(DEBUG_TOTAL_PAGES_MESSAGE, totalPages);

            for (int i = 2; i <= totalPages; i++) {
                LOGGER.debug(DEBUG_REQUESTING_PAGE, i, totalPages);
                final SearchProjectsRequest searchProjectsRequestByPage = new SearchProjectsRequest();
                searchProjectsRequestByPage.setPs("500");
                searchProjectsRequestByPage.setP(Integer.toString(i));
                searchProjectsRequestByPage.setFilter(String.format("tags=%s", projectTag));
                final Components.SearchProjectsWsResponse responseByPage = wsClient.components().searchProjects(searchProjectsRequestByPage);
                for (Components.Component component : responseByPage.getComponentsList()) {
                    if ((SonarQubeURLManager.isSonarCloud(wsClient.wsConnector().baseUrl()) || isSonarQubePrevious8x3() || component.getQualifier().equals("TRK"))
                            && component.getTags().getTagsList().contains(projectTag) && !projectKeys.contains(component.getKey())) {
                        projectKeys.add(component.getKey());
                    }
                }
            }
        }
        return projectKeys;
    }

    /**
     * Computes a global rating value from distribution facet
     *
     * @param distribution rating distribution (e.g. A:670, B:100, C:10, D:5, E:2....)
     * @return rating value (A, B, C, D or E)
     */
    public String computeGlobalRating(final Map<String, Long> distribution) {
        // Missing letters are added as 0 directly to the caller's map, so the distribution passed
        // in gains any absent A to E keys.
        distribution.putIfAbsent("A", 0L);
        distribution.putIfAbsent("B", 0L);
        distribution.putIfAbsent("C", 0L);
        distribution.putIfAbsent("D", 0L);
        distribution.putIfAbsent("E", 0L);

        // Weights are A=1 through E=5. For example, A:2, B:1, E:1 gives 2 + 2 + 5 = 9 over 4
        // projects, which is 2.25 and rounds to 2 before toRating. Keys other than A to E, such as
        // NO_DATA, are ignored.
        Long totalRating = 5 * distribution.get("E") + 4 * distribution.get("D") + 3 * distribution.get("C") + 2 * distribution.get("B") + distribution.get("A");
        Long totalProjects = distribution.get("E") + distribution.get("D") + distribution.get("C") + distribution.get("B") + distribution.get("A");

        // With no projects, the division is 0.0 by 0, which gives NaN in floating point;
        // Math.round of NaN is 0, so toRating receives 0.
        Long averageRating = Math.round((double) totalRating / totalProjects);
        return FormatUtils.toRating(averageRating);
    }

    /**
     * Computes a global health rating value from the quality gate distribution
     *
     * @param distribution quality gate distribution (e.g. OK:670, ERROR:12)
     * @return rating value (A, B, C, D or E)
     */
    public String computeHealthRating(final Map<String, Long> distribution) {
        // Absent statuses count as 0; statuses other than OK and ERROR do not enter the ratio.
        Long passedProjects = distribution.get("OK") == null ? 0L : distribution.get("OK");
        Long failedProjects = distribution.get("ERROR") == null ? 0L : distribution.get("ERROR");

        Long totalProjects = passedProjects + failedProjects;
        if (totalProjects != 0) {
            // Percentage of passing projects in whole-number division; for example, OK 670 and
            // ERROR 12 give 67000 / 682 = 98.
            return FormatUtils.toHealthRating((passedProjects * 100) / (passedProjects + failedProjects));
        } else {
            // A distribution with no OK or ERROR projects rates A.
            return "A";
        }
    }

    /**
     * Gets the number of issues per severity
     *
     * @param projectKeys projects to count issues from
     * @return Map of occurrences per severity
     */
    public Map<String, Long> getIssuesCountBySeverity(final List<String> projectKeys) {
        return getIssuesCountBySeverity(null, projectKeys);
    }

    /**
     * Gets the number of issues per severity
     *
     * @param projectKeys projects to count issues from
     * @param branch      branch to get issues from, null will get issues from default branch
     * @return Map of occurrences per severity
     */
    public Map<String, Long> getIssuesCountBySeverity(final String branch, final List<String> projectKeys) {
        // Holds the total unresolved issue count under total, plus one entry per facet value, such
        // as BLOCKER or MAJOR, with its count.
        final Map<String, Long> severities = new HashMap<>();
        final org.sonarqube.ws.client.issues.SearchRequest searchRequest = new org.sonarqube.ws.client.issues.SearchRequest();
        searchRequest.setFacets(Collections.singletonList("severities"));
        searchRequest.setResolved(BOOLEAN_FALSE_STRING);
        // An empty branch string is treated like null, and the default branch is searched.
        if ((branch != null) && !branch.isEmpty()) {
            searchRequest.setBranch(branch);
        }
        // All keys go in one request, so the server returns counts summed across the given
        // projects.
        searchRequest.setComponentKeys(projectKeys);

        final Issues.SearchWsResponse response = wsClient.issues().search(searchRequest);
        severities.put("total", response.getTotal());
        for (Common.Facet facet : response.getFacets().getFacetsList()) {
            for (Common.FacetValue value : facet.getValuesList()) {
                severities.put(value.getVal(), value.getCount());
            }
        }
        return severities;
    }

    /**
     * Gets the number of issues per rule
     *
     * @param projectKeys projects to count issues from
     * @return Map of each rule with occurrences
     */
    public Map<String, Long> getIssues(final List<String> projectKeys) {
        return getIssuesForBranch(null, projectKeys);
    }

    /**
     * Gets the number of issues per rule
     *
     * @param projectKeys projects to count issues from
     * @param branch      branch to get issues from, null will get issues from default branch
     * @return Map of occurrences per rule
     */
    public Map<String, Long> getIssuesForBranch(final String branch, final List<String> projectKeys) {
        return getIssuesForBranch(branch, projectKeys, null);
    }

    /**
     * Gets the number of issues per rule
     *
     * @param projectKeys projects to count issues from
     * @param branch      branch to get issues from, null will get issues from default branch
     * @param severity    severity to filter, null will filter by all severities
     * @return Map of occurrences per rule
     */
    public Map<String, Long> getIssuesForBranch(final String branch, final List<String> projectKeys, final String severity) {
        final Map<String, Long> rules = new HashMap<>();
        final org.sonarqube.ws.client.issues.SearchRequest searchRequest = new org.sonarqube.ws.client.issues.SearchRequest();
        // Asks for the rules facet only; each facet value is a rule key with its count of
        // unresolved issues.
        searchRequest.setFacets(Collections.singletonList("rules"));
        searchRequest.setResolved(BOOLEAN_FALSE_STRING);
        if (severity != null) {
            searchRequest.setSeverities(Collections.singletonList(severity));
        }
        // Unlike getIssuesCountBySeverity, an empty branch string is sent as given; only null
        // leaves the branch unset.
        if (branch != null) {
            searchRequest.setBranch(branch);
        }
        searchRequest.setComponentKeys(projectKeys);

        final Issues.SearchWsResponse response = wsClient.issues().search(searchRequest);
        for (Common.Facet facet : response.getFacets().getFacetsList()) {
            for (Common.FacetValue value : facet.getValuesList()) {
                rules.put(value.getVal(), value.getCount());
            }
        }
        // The order of the result is left to MapUtil.sortByValue.
        return MapUtil.sortByValue(rules);
    }

    /**
     * Gets the number of issues per rule for a given severity
     *
     * @param projectKeys projects to count issues from
     * @param severity    severity to filter, null will filter by all severities
     * @return Map of occurrences per rule
     */
    public Map<String, Long> getIssues(final List<String> projectKeys, final String severity) {
        return getIssuesForBranch(null, projectKeys, severity);
    }

    /**
     * Generates issue data collection for a given branch
     *
     * @param projectKeys List of of project keys to get data from
     * @param branch      branch name
     * @return Map with Object containing data for all severities
     */
    public Map<String, Object> generateIssuesDataForBranch(final List<String> projectKeys, final String branch) {

        final Map<String, Object> data = new HashMap<>();
        // Maps rule keys to rule objects; it is filled by the six fillRules calls below and shared
        // among them, and its key set becomes rulesKeys.
        final Map<String, Rules.Rule> rules = new HashMap<>();
        final SonarQubeRuleManager ruleManager = new SonarQubeRuleManager(this.wsClient);

        Map<String, Long> issueAllCount = new HashMap<>();
        Map<String, Long> issueBlockerCount = new HashMap<>();
        Map<String, Long> issueCriticalCount = new HashMap<>();
        Map<String, Long> issueMajorCount = new HashMap<>();
        Map<String, Long> issueMinorCount = new HashMap<>();
        Map<String, Long> issueInfoCount = new HashMap<>();

        // Without a branch, each severity is one search over all keys. With a branch, every
        // project is searched on its own and counts are added per rule, six searches per project,
        // so 4 projects need 24 searches. A rule with 3 issues in one project and 2 in another
        // totals 5.
        if (branch == null) {
            issueAllCount = getIssues(projectKeys);
            issueBlockerCount = getIssues(projectKeys, SEVERITY_BLOCKER);
            issueCriticalCount = getIssues(projectKeys, SEVERITY_CRITICAL);
            issueMajorCount = getIssues(projectKeys, SEVERITY_MAJOR);
            issueMinorCount = getIssues(projectKeys, SEVERITY_MINOR);
            issueInfoCount = getIssues(projectKeys, SEVERITY_INFO);
        } else {
            for (String key : projectKeys) {
                // Get all issues
                Map<String, Long> issues = getIssuesForBranch(branch, Collections.singletonList(key));
                for (Map.Entry<String, Long> issue : issues.entrySet()) {
                    Long issuesCount = issueAllCount.getOrDefault(issue.getKey(), 0L);
                    issueAllCount.put(issue.getKey(), issuesCount + issue.getValue());
                }
                // Get BLOCKER issues
                issues = getIssuesForBranch(branch, Collections.singletonList(key), SEVERITY_BLOCKER);
                for (Map.Entry<String, Long> issue : issues.entrySet()) {
                    Long issuesCount = issueBlockerCount.getOrDefault(issue.getKey(), 0L);
                    issueBlockerCount.put(issue.getKey(), issuesCount + issue.getValue());
                }
                // Get CRITICAL issues
                issues = getIssuesForBranch(branch, Collections.singletonList(key), SEVERITY_CRITICAL);
                for (Map.Entry<String, Long> issue : issues.entrySet()) {
                    Long issuesCount = issueCriticalCount.getOrDefault(issue.getKey(), 0L);
                    issueCriticalCount.put(issue.getKey(), issuesCount + issue.getValue());
                }
                // Get MAJOR issues
                issues = getIssuesForBranch(branch, Collections.singletonList(key), SEVERITY_MAJOR);
                for (Map.Entry<String, Long> issue : issues.entrySet()) {
                    Long issuesCount = issueMajorCount.getOrDefault(issue.getKey(), 0L);
                    issueMajorCount.put(issue.getKey(), issuesCount + issue.getValue());
                }
                // Get MINOR issues
                issues = getIssuesForBranch(branch, Collections.singletonList(key), SEVERITY_MINOR);
                for (Map.Entry<String, Long> issue : issues.entrySet()) {
                    Long issuesCount = issueMinorCount.getOrDefault(issue.getKey(), 0L);
                    issueMinorCount.put(issue.getKey(), issuesCount + issue.getValue());
                }
                // Get INFO issues
                issues = getIssuesForBranch(branch, Collections.singletonList(key), SEVERITY_INFO);
                for (Map.Entry<String, Long> issue : issues.entrySet()) {
                    Long issuesCount = issueInfoCount.getOrDefault(issue.getKey(), 0L);
                    issueInfoCount.put(issue.getKey(), issuesCount + issue.getValue());
                }
            }
        }

        // The unfiltered map is resolved first, so a rule found there is stored once and later
        // calls keep it; placeholders for unresolved rules are replaced by each later call that
        // sees the key, ending with the last severity that lists it.
        fillRules(rules, ruleManager, issueAllCount);
        fillRules(rules, ruleManager, issueBlockerCount, SEVERITY_BLOCKER);
        fillRules(rules, ruleManager, issueCriticalCount, SEVERITY_CRITICAL);
        fillRules(rules, ruleManager, issueMajorCount, SEVERITY_MAJOR);
        fillRules(rules, ruleManager, issueMinorCount, SEVERITY_MINOR);
        fillRules(rules, ruleManager, issueInfoCount, SEVERITY_INFO);

        // Each count map is sorted by MapUtil before storing; rulesObjects holds the resolved or
        // placeholder rules for lookup by key.
        data.put("rulesKeys", rules.keySet());
        data.put("rulesCount", MapUtil.sortByValue(issueAllCount));
        data.put("blockerRulesCount", MapUtil.sortByValue(issueBlockerCount));
        data.put("criticalRulesCount", MapUtil.sortByValue(issueCriticalCount));
        data.put("majorRulesCount", MapUtil.sortByValue(issueMajorCount));
        data.put("minorRulesCount", MapUtil.sortByValue(issueMinorCount));
        data.put("infoRulesCount", MapUtil.sortByValue(issueInfoCount));
        data.put("rulesObjects", rules);

        return data;
    }

    /**
     * Generates issue data collection
     *
     * @param projectKeys List of of project keys to get data from
     * @return Map with Object containing data for all severities
     */
    public Map<String, Object> generateIssuesData(final List<String> projectKeys) {
        return generateIssuesDataForBranch(projectKeys, null);
    }

    /**
     * Generates issue data collection
     *
     * @return Map with Object containing data for all severities
     */
    public Map<String, Object> generateIssuesData() {
        return generateIssuesDataForBranch(getAllProjectKeys(), null);
    }

    /**
     * Generates issue data collection
     *
     * @param branch branch name
     * @return Map with Object containing data for all severities
     */
    public Map<String, Object> generateIssuesData(String branch) {
        return generateIssuesDataForBranch(getAllProjectKeys(), branch);
    }

    /**
     * Generates issue data collection
     *
     * @param projectKeys List of of project keys to get data from
     * @param branch      branch name
     * @return Map with Object containing data for all severities
     */
    public Map<String, Object> generateIssuesData(final List<String> projectKeys, String branch) {
        return generateIssuesDataForBranch(projectKeys, branch);
    }

    /**
     * Resolves every rule key in issueMap through ruleManager, with one getRule call per key per
     * invocation. When getRule returns the protobuf default instance, compared by reference, a
     * placeholder named after the key is stored, with the severity when one is given. A real rule
     * is stored only if the key has no entry yet. A SonarQubeException is logged, and that key
     * gets no rule while its counts stay in the issue maps.
     */
    private void fillRules(final Map<String, Rules.Rule> rules, final SonarQubeRuleManager ruleManager, final Map<String, Long> issueMap,
                           final String severity) {
        // Fill rules maps
        for (Map.Entry<String, Long> issue : issueMap.entrySet()) {
            try {
                Rules.Rule rule = ruleManager.getRule(issue.getKey());
                if (Rules.Rule.getDefaultInstance() == rule) {
                    if (severity != null) {
                        rules.put(issue.getKey(), Rules.Rule.newBuilder().setName(issue.getKey()).setSeverity(severity).build());
                    } else {
                        rules.put(issue.getKey(), Rules.Rule.newBuilder().setName(issue.getKey()).build());
                    }

                } else {
                    LOGGER.debug(DEBUG_ISSUE_COUNT_PER_RULE_MESSAGE, issue.getValue(), rule.getName());
                    if (!rules.containsKey(issue.getKey())) {
                        rules.put(issue.getKey(), rule);
                    }
                }
            } catch (SonarQubeException e) {
                LOGGER.warn(DEBUG_UNABLE_TO_GET_RULE, issue.getKey(), e.getMessage());
            }
        }
    }

    /**
     * Variant for the unfiltered count map; any placeholder it creates carries no severity.
     */
    private void fillRules(final Map<String, Rules.Rule> rules, final SonarQubeRuleManager ruleManager, final Map<String, Long> issueMap) {
        fillRules(rules, ruleManager, issueMap, null);
    }

    /**
     * Generates a map with overview measures for the given projects and main branch
     *
     * @param projectKeys List of project keys to get data from
     * @param portfolio   if portfolio view is requested
     * @return Map with Object containing all measures
     */
    private Map<String, Object> generateMeasureDataForMainBranch(final List<String> projectKeys, final boolean portfolio) {

        // All results go into one map of mixed value types: Long totals, locale strings, Double
        // ratios and percentages, rating letters, and Long or String distributions.
        final Map<String, Object> data = new HashMap<>();

        // Overview Totals
        Integer totalProjects = projectKeys.size();
        // The project count is the number of keys given, duplicates included; it is the divisor
        // for the health percentages and the portfolio averages.
        data.put(MAP_TOTAL_PROJECTS, totalProjects);

        // Facets cover the whole server search rather than projectKeys; in the non-portfolio view,
        // the distributions and ratings below come from them.
        Common.Facets facets = getFacets();

        // Get total measures
        final List<String> metricKeys = new ArrayList<>();
        metricKeys.add("ncloc");
        metricKeys.add("bugs");
        metricKeys.add("vulnerabilities");
        metricKeys.add("code_smells");
        metricKeys.add("duplicated_lines");
        metricKeys.add("ncloc_language_distribution");
        metricKeys.add("lines");
        metricKeys.add("conditions_to_cover");
        metricKeys.add("uncovered_conditions");
        metricKeys.add("lines_to_cover");
        metricKeys.add("uncovered_lines");
        metricKeys.add("security_hotspots");
        // Portfolio mode also requests ratings, quality gate, duplication density and coverage, so
        // that getTotalMeasures can sum ratings for averages and count per-bucket distributions
        // over the given projects.
        if (portfolio) {
            metricKeys.add("reliability_rating");
            metricKeys.add("security_rating");
            metricKeys.add("security_review_rating");
            metricKeys.add("sqale_rating");
            metricKeys.add("alert_status");
            metricKeys.add("duplicated_lines_density");
            metricKeys.add("coverage");
        }

        // measureData is the raw map and measures its formatted copy; coverage and duplication
        // strings are put into measures after it is stored, which works because data holds that
        // same map.
        final Map<String, Long> measureData = getTotalMeasures(projectKeys, metricKeys);
        final Map<String, String> measures = FormatUtils.formatLongMeasuresMap(measureData, this.userLocale);
        data.put(MAP_MEASURES, measureData);
        data.put(MAP_LOCALE_MEASURES, measures);

        // Get Language Distribution
        Map<String, Long> languageDistribution = getFacetDistribution(facets, FACET_LANGUAGES);
        Map<String, Long> languageDistributionLines = new HashMap<>();
        for (Map.Entry<String, Long> entry : languageDistribution.entrySet()) {
            if (measureData.containsKey(entry.getKey())) {
                languageDistributionLines.put(entry.getKey(), measureData.get(entry.getKey()));
            }
        }
        data.put(FACET_LANGUAGES, FormatUtils.formatLongMeasuresMap(MapUtil.sortByValue(languageDistributionLines), this.userLocale));

        // Get Size Rating Distribution
        Map<String, Long> sizeRatingDistribution = getSizeRatingDistribution(facets);
        data.put(MAP_SIZE_RATING_DISTRIBUTION, FormatUtils.formatLongMeasuresMap(sizeRatingDistribution, this.userLocale));

        // Get Reliability Distribution
        Map<String, Long> reliabilityDistribution = getRatingDistribution(facets, "reliability_rating");
        data.put(MAP_RELIABILITY_RATING_DISTRIBUTION, FormatUtils.formatLongMeasuresMap(reliabilityDistribution, this.userLocale));
        data.put(MAP_RELIABILITY_RATING, computeGlobalRating(reliabilityDistribution));

        // Get Security Distribution
        Map<String, Long> securityDistribution = getRatingDistribution(facets, "security_rating");
        data.put(MAP_SECURITY_RATING_DISTRIBUTION, FormatUtils.formatLongMeasuresMap(securityDistribution, this.userLocale));
        data.put(MAP_SECURITY_RATING, computeGlobalRating(securityDistribution));

        // Get Maintainability Distribution
        Map<String, Long> maintainabilityDistribution = getRatingDistribution(facets, "sqale_rating");
        data.put(MAP_MAINTAINABILITY_RATING_DISTRIBUTION, FormatUtils.formatLongMeasuresMap(maintainabilityDistribution, this.userLocale));
        data.put(MAP_MAINTAINABILITY_RATING, computeGlobalRating(maintainabilityDistribution));

        // Get Security Review Distribution
        Map<String, Long> securityReviewDistribution = getRatingDistribution(facets, "security_review_rating");
        // Stored as the raw Long map, unlike the formatted strings of the neighbouring
        // distributions; on 7.x the facet is not requested, so this map starts empty and
        // computeGlobalRating fills it with zeros.
        data.put(MAP_SECURITY_REVIEW_RATING_DISTRIBUTION, securityReviewDistribution);
        data.put(MAP_SECURITY_REVIEW_RATING, computeGlobalRating(securityReviewDistribution));

        // Get Quality Gate Distribution
        Map<String, Long> qualityGateDistribution = getFacetDistribution(facets, "alert_status");
        data.put(MAP_HEALTH_RATING_DISTRIBUTION, FormatUtils.formatLongMeasuresMap(qualityGateDistribution, userLocale));
        // Percentage of projects passing, in whole numbers: 45 OK among 60 keys gives 4500 / 60 =
        // 75. The count comes from the facet, while the divisor is the number of keys given.
        data.put("healthValueOK", totalProjects != 0 ? qualityGateDistribution.get(STATUS_OK) * 100 / totalProjects : 0L);
        data.put("healthValueERROR", totalProjects != 0 ? qualityGateDistribution.get(STATUS_ERROR) * 100 / totalProjects : 0L);
        data.put(MAP_HEALTH_RATING, computeHealthRating(qualityGateDistribution));

        // Get Coverage
        Double coverage = (double) (measureData.get("conditions_to_cover") - measureData.get("uncovered_conditions") + measureData.get("lines_to_cover")
                - measureData.get("uncovered_lines"))
                / (measureData.get("conditions_to_cover") + measureData.get("lines_to_cover"));
        // Coverage merges conditions and lines. With 200 conditions to cover (50 uncovered) and
        // 800 lines to cover (200 uncovered), (150 + 600) / 1000 = 0.75, giving coveragePercent
        // 75.0 and uncoveredPercent 25.0. With nothing to cover, the floating-point division
        // yields NaN.
        data.put("coverage", coverage);
        measures.put("coverage", FormatUtils.getPercentage(userLocale).format(coverage));
        data.put(MAP_COVERAGE_PERCENT, coverage * 100);
        data.put(MAP_UNCOVERED_PERCENT, (1 - coverage) * 100);
        data.put(MAP_COVERAGE_RATING_DISTRIBUTION,
                FormatUtils.formatLongMeasuresMap(getRatingDistribution(facets, "coverage"), this.userLocale));

        // Get Duplications
        Double duplicationDensity = (double) measureData.get("duplicated_lines") / measureData.get("lines");
        // Ratio of duplicated lines to all lines; for example, 50 of 1000 gives 0.05, and the
        // rating receives it as the percentage 5.0. With 0 duplicated lines over 0 lines, the
        // result is NaN, as for coverage.
        data.put(MAP_DUPLICATIONS, duplicationDensity);
        measures.put("duplicated_lines_density", FormatUtils.getPercentage(userLocale).format(duplicationDensity));
        data.put(MAP_DUPLICATIONS_RATING, FormatUtils.toDuplicationsRating(duplicationDensity * 100));
        data.put(MAP_DUPLICATIONS_RATING_DISTRIBUTION,
                FormatUtils.formatLongMeasuresMap(getRatingDistribution(facets, "duplicated_lines_density"), this.userLocale));

        // Issues
        final Map<String, Long> issues = getIssuesCountBySeverity(projectKeys);
        // Issue counts are taken for the given keys, not from the server-wide facets.
        data.put(MAP_ISSUES, FormatUtils.formatLongMeasuresMap(issues, userLocale));

        // KPIs
        data.put(MAP_SIZE_RATING, FormatUtils.toSizeRating(measureData.get("ncloc")));

        // Portfolio mode overwrites the facet-based ratings and distributions with values computed
        // from the given projects only. Each rating is its summed value divided by the number of
        // keys and rounded; for example, a reliability sum of 7 over 3 keys gives 2.33, which
        // rounds to 2 before toRating.
        if (portfolio) {
            LOGGER.debug("Computing ratings for {} projects", totalProjects);
            // If is a portfolio view we will compute the project average
            // Replace the measure only if it is for the portfolio view
            data.put(MAP_RELIABILITY_RATING,
                    FormatUtils.toRating(Math.round((double) measureData.get("reliability_rating") / totalProjects)));
            data.put(MAP_RELIABILITY_RATING_DISTRIBUTION, generateRatingDistributionFromMeasureData("reliability_rating", measureData));

            data.put(MAP_SECURITY_RATING, FormatUtils.toRating(Math.round((double) measureData.get("security_rating") / totalProjects)));
            data.put(MAP_SECURITY_RATING_DISTRIBUTION, generateRatingDistributionFromMeasureData("security_rating", measureData));

            data.put(MAP_SECURITY_REVIEW_RATING,
                    FormatUtils.toRating(Math.round((double) measureData.get("security_review_rating") / totalProjects)));
            data.put(MAP_SECURITY_REVIEW_RATING_DISTRIBUTION, generateRatingDistributionFromMeasureData("security_review_rating", measureData));

            data.put(MAP_MAINTAINABILITY_RATING, FormatUtils.toRating(Math.round((double) measureData.get("sqale_rating") / totalProjects)));
            data.put(MAP_MAINTAINABILITY_RATING_DISTRIBUTION, generateRatingDistributionFromMeasureData("sqale_rating", measureData));

            // These prefixes match the bucket keys getTotalMeasures writes, duplications_rating_
            // and coverage_rating_, while ncloc selects the bare size bucket keys.
            data.put(MAP_DUPLICATIONS_RATING_DISTRIBUTION, generateRatingDistributionFromMeasureData("duplications_rating", measureData));
            data.put(MAP_COVERAGE_RATING_DISTRIBUTION, generateRatingDistributionFromMeasureData("coverage_rating", measureData));
            data.put(MAP_SIZE_RATING_DISTRIBUTION, generateRatingDistributionFromMeasureData("ncloc", measureData));
        }

        return data;
    }

    /**
     * Reads the bucket counts that getTotalMeasures wrote, defaults each missing bucket to 0, and
     * returns them formatted. For ncloc, the keys are the bare size names XL to XS; for other
     * metrics, they are metricKey plus _A to _E, such as sqale_rating_B, and coverage_rating also
     * reads _NO_DATA. Buckets with other names are not copied.
     */
    private Map<String, String> generateRatingDistributionFromMeasureData(final String metricKey, final Map<String, Long> measureData) {
        final Map<String, Long> map = new HashMap<>();

        if ("ncloc".equals(metricKey)) {
            map.put("XL", measureData.get("XL") != null ? measureData.get("XL") : 0L);
            map.put("L", measureData.get("L") != null ? measureData.get("L") : 0L);
            map.put("M", measureData.get("M") != null ? measureData.get("M") : 0L);
            map.put("S", measureData.get("S") != null ? measureData.get("S") : 0L);
            map.put("XS", measureData.get("XS") != null ? measureData.get("XS") : 0L);
        } else {
            // All ratings are A to E
            map.put("A", measureData.get(metricKey + "_A") != null ? measureData.get(metricKey + "_A") : 0L);
            map.put("B", measureData.get(metricKey + "_B") != null ? measureData.get(metricKey + "_B") : 0L);
            map.put("C", measureData.get(metricKey + "_C") != null ? measureData.get(metricKey + "_C") : 0L);
            map.put("D", measureData.get(metricKey + "_D") != null ? measureData.get(metricKey + "_D") : 0L);
            map.put("E", measureData.get(metricKey + "_E") != null ? measureData.get(metricKey + "_E") : 0L);

            if ("coverage_rating".equals(metricKey)) {
                map.put("NO_DATA", measureData.get(metricKey + "_NO_DATA") != null ? measureData.get(metricKey + "_NO_DATA") : 0L);
            }
        }

        return FormatUtils.formatLongMeasuresMap(map, userLocale);
    }

    /**
     * Generates a map with overview measures for the given projects and main branch
     *
     * @param projectKeys List of project keys to get data from
     * @return Map with Object containing all measures
     */
    public Map<String, Object> generateMeasureDataForMainBranch(final List<String> projectKeys) {
        return generateMeasureDataForMainBranch(projectKeys, false);
    }

    /**
     * Generates a map with overview measures for the given projects and main branch
     * NOTE: Ratings will be calculated as an average.
     *
     * @param projectKeys List of project keys to get data from
     * @return Map with Object containing all measures
     */
    public Map<String, Object> generatePortfolioMeasureDataForMainBranch(final List<String> projectKeys) {
        return generateMeasureDataForMainBranch(projectKeys, true);
    }

    /**
     * Generates a map with overview measures for the given projects and branch
     *
     * @param projectKeys List of project keys to get data from
     * @param branch      branch name
     * @return Map with Object containing all measures
     */
    public Map<String, Object> generateMeasureDataForBranch(final List<String> projectKeys, final String branch) {

        // Branch variant: everything is derived from per-project measure lists fetched here, so no
        // facet request is made and every distribution covers only projects that answered.
        final Map<String, Object> data = new HashMap<>();

        // Retrieve all measures per project for the given branch
        final Map<String, List<Measures.Measure>> measuresPerProject = this.getMeasureListPerProject(this.wsClient, projectKeys, branch);

        // Get language project distribution
        final Map<String, Long> languageDistribution = getLanguageProjectDistribution(measuresPerProject);
        // Lines of code per language, added to the measures later
        final Map<String, Long> languageLinesDistribution = getLanguageLinesDistribution(measuresPerProject);
        // Here languages holds project counts per language, whereas the main-branch view stores
        // summed lines under the same key.
        data.put(FACET_LANGUAGES, languageDistribution);

        // Get Size Rating Distribution
        Map<String, Long> sizeRatingDistribution = getSizeRatingDistribution(measuresPerProject);
        // Stored as raw Long counts, while the main-branch view stores formatted strings under
        // this key.
        data.put(MAP_SIZE_RATING_DISTRIBUTION, sizeRatingDistribution);

        // Overview Totals
        Integer totalProjects = measuresPerProject.size();
        // Counts only projects whose component request succeeded, which can be fewer than the keys
        // given.
        data.put(MAP_TOTAL_PROJECTS, totalProjects);

        // Overview Ratings
        Map<String, Long> reliabilityDistribution = getRatingDistribution(measuresPerProject, "reliability_rating");
        data.put(MAP_RELIABILITY_RATING_DISTRIBUTION, reliabilityDistribution);
        data.put(MAP_RELIABILITY_RATING, computeGlobalRating(reliabilityDistribution));

        Map<String, Long> securityDistribution = getRatingDistribution(measuresPerProject, "security_rating");
        data.put(MAP_SECURITY_RATING_DISTRIBUTION, securityDistribution);
        data.put(MAP_SECURITY_RATING, computeGlobalRating(securityDistribution));

        Map<String, Long> maintainabilityDistribution = getRatingDistribution(measuresPerProject, "sqale_rating");
        data.put(MAP_MAINTAINABILITY_RATING_DISTRIBUTION, maintainabilityDistribution);
        data.put(MAP_MAINTAINABILITY_RATING, computeGlobalRating(maintainabilityDistribution));

        // Get Quality Gate Status Distribution
        Map<String, Long> qualityGateDistribution = getQualityGateStatusDistribution(measuresPerProject);
        data.put(MAP_HEALTH_RATING_DISTRIBUTION, qualityGateDistribution);
        // OK and ERROR are seeded to 0 by getQualityGateStatusDistribution, so these lookups
        // always find a value; for example, 3 OK of 4 projects gives 75.
        data.put("healthValueOK", totalProjects != 0 ? (qualityGateDistribution.get(STATUS_OK) * 100) / totalProjects : 0);
        data.put("healthValueERROR", totalProjects != 0 ? (qualityGateDistribution.get(STATUS_ERROR) * 100) / totalProjects : 0);
        data.put(MAP_HEALTH_RATING, computeHealthRating(qualityGateDistribution));

        // Get total measures
        final List<String> metricKeys = new ArrayList<>();
        metricKeys.add("ncloc");
        metricKeys.add("bugs");
        metricKeys.add("vulnerabilities");
        metricKeys.add("code_smells");
        metricKeys.add("duplicated_lines");
        metricKeys.add("lines");
        metricKeys.add("conditions_to_cover");
        metricKeys.add("uncovered_conditions");
        metricKeys.add("lines_to_cover");
        metricKeys.add("uncovered_lines");

        // Sums only the ten whole-number metrics listed above from the per-project lists; the
        // ratings, density and coverage in those lists are ignored here.
        final Map<String, Long> measureData = getTotalMeasures(measuresPerProject, metricKeys);
        // Formatted before the language line counts are merged in, so those counts appear in
        // measures but not in formattedMeasures.
        final Map<String, String> measures = FormatUtils.formatLongMeasuresMap(measureData, this.userLocale);
        // Add languages lines distribution
        for (Map.Entry<String, Long> entry : languageLinesDistribution.entrySet()) {
            measureData.put(entry.getKey(), entry.getValue());
        }
        data.put(MAP_MEASURES, measureData);
        data.put(MAP_LOCALE_MEASURES, measures);

        // Get Coverage
        Double coverage = (double) (measureData.get("conditions_to_cover") - measureData.get("uncovered_conditions") + measureData.get("lines_to_cover")
                - measureData.get("uncovered_lines"))
                / (measureData.get("conditions_to_cover") + measureData.get("lines_to_cover"));
        data.put("coverage", coverage);
        measures.put("coverage", FormatUtils.getPercentage(userLocale).format(coverage));
        data.put(MAP_COVERAGE_PERCENT, coverage * 100);
        data.put(MAP_UNCOVERED_PERCENT, (1 - coverage) * 100);
        data.put(MAP_COVERAGE_RATING_DISTRIBUTION, getCoverageRatingDistribution(measuresPerProject));

        // Get Duplications
        Double duplicationDensity = (double) measureData.get("duplicated_lines") / measureData.get("lines");
        data.put(MAP_DUPLICATIONS, duplicationDensity);
        measures.put("duplicated_lines_density", FormatUtils.getPercentage(userLocale).format(duplicationDensity));
        data.put(MAP_DUPLICATIONS_RATING, FormatUtils.toDuplicationsRating(duplicationDensity * 100));
        data.put(MAP_DUPLICATIONS_RATING_DISTRIBUTION, getDuplicationsRatingDistribution(measuresPerProject));

        // First computed for all keys in one search; when branch is non-null, it is rebuilt from
        // one search per project, summing each severity and the total, and that sum replaces the
        // first result.
        Map<String, Long> issueMap = getIssuesCountBySeverity(branch, projectKeys);
        if (branch != null) {
            issueMap = new HashMap<>();
            for (String projectKey : projectKeys) {
                for (Map.Entry<String, Long> currentIssues : getIssuesCountBySeverity(branch, Collections.singletonList(projectKey)).entrySet()) {
                    Long currentValue = issueMap.getOrDefault(currentIssues.getKey(), 0L);
                    issueMap.put(currentIssues.getKey(), currentValue + currentIssues.getValue());
                }
            }
        }
        data.put(MAP_ISSUES, issueMap);

        // KPIs
        data.put(MAP_SIZE_RATING, FormatUtils.toSizeRating(measureData.get("ncloc")));

        return data;
    }

    /**
     * Counts projects per language: a project adds 1 for each language in its
     * ncloc_language_distribution, so java=100;xml=5 and java=10 give java 2 and xml 1.
     */
    private Map<String, Long> getLanguageProjectDistribution(final Map<String, List<Measures.Measure>> measures) {
        final Map<String, Long> languages = new HashMap<>();
        for (List<Measures.Measure> measureList : measures.values()) {
            for (Measures.Measure measure : measureList) {
                if ("ncloc_language_distribution".equals(measure.getMetric())) {
                    final String languagesData = measure.getValue();
                    final Map<String, String> langMap = KeyValueFormat.parse(languagesData);
                    for (Map.Entry<String, String> entry : langMap.entrySet()) {
                        if (languages.containsKey(entry.getKey())) {
                            Long langCount = languages.get(entry.getKey());
                            languages.put(entry.getKey(), langCount + 1L);
                        } else {
                            languages.put(entry.getKey(), 1L);
                        }
                    }
                }
            }
        }
        return languages;
    }

    /**
     * Sums lines per language across projects, so the same two projects give java 110 and xml 5; a
     * non-numeric count throws NumberFormatException.
     */
    private Map<String, Long> getLanguageLinesDistribution(final Map<String, List<Measures.Measure>> measures) {
        final Map<String, Long> languages = new HashMap<>();
        for (List<Measures.Measure> measureList : measures.values()) {
            for (Measures.Measure measure : measureList) {
                if ("ncloc_language_distribution".equals(measure.getMetric())) {
                    final String languagesData = measure.getValue();
                    final Map<String, String> langMap = KeyValueFormat.parse(languagesData);
                    for (Map.Entry<String, String> entry : langMap.entrySet()) {
                        if (languages.containsKey(entry.getKey())) {
                            Long langCount = languages.get(entry.getKey());
                            languages.put(entry.getKey(), langCount + Long.parseLong(entry.getValue()));
                        } else {
                            languages.put(entry.getKey(), Long.parseLong(entry.getValue()));
                        }
                    }
                }
            }
        }
        return languages;
    }

    /**
     * Counts projects per size bucket from each ncloc value; the five names are seeded at 0, and
     * any other name that toSizeRating returns is added as a new key.
     */
    private Map<String, Long> getSizeRatingDistribution(final Map<String, List<Measures.Measure>> measures) {
        final Map<String, Long> sizes = new HashMap<>();
        sizes.put("XL", 0L);
        sizes.put("L", 0L);
        sizes.put("M", 0L);
        sizes.put("S", 0L);
        sizes.put("XS", 0L);
        for (List<Measures.Measure> measureList : measures.values()) {
            for (Measures.Measure measure : measureList) {
                if ("ncloc".equals(measure.getMetric())) {
                    String rating = FormatUtils.toSizeRating(Long.parseLong(measure.getValue()));
                    if (sizes.containsKey(rating)) {
                        sizes.put(rating, sizes.get(rating) + 1L);
                    } else {
                        sizes.put(rating, 1L);
                    }
                }
            }
        }
        return sizes;
    }

    /**
     * Counts projects per coverage bucket, seeding A to E and NO_DATA at 0 so every bucket is
     * present; a project with no coverage measure is counted in no bucket.
     */
    private Map<String, Long> getCoverageRatingDistribution(final Map<String, List<Measures.Measure>> measures) {
        final Map<String, Long> ratings = new HashMap<>();
        // We will count each rating
        ratings.put("A", 0L);
        ratings.put("B", 0L);
        ratings.put("C", 0L);
        ratings.put("D", 0L);
        ratings.put("E", 0L);
        ratings.put("NO_DATA", 0L);

        for (List<Measures.Measure> measureList : measures.values()) {
            for (Measures.Measure measure : measureList) {
                if ("coverage".equals(measure.getMetric())) {
                    // Get value
                    String rating = FormatUtils.toCoverageRating(Double.parseDouble(measure.getValue()));
                    if (ratings.containsKey(rating)) {
                        ratings.put(rating, ratings.get(rating) + 1L);
                    } else {
                        ratings.put(rating, 1L);
                    }
                }
            }
        }
        return ratings;
    }

    /**
     * Counts projects per duplication bucket in the same way, passing duplicated_lines_density to
     * toDuplicationsRating as returned, with A to E seeded at 0.
     */
    private Map<String, Long> getDuplicationsRatingDistribution(final Map<String, List<Measures.Measure>> measures) {
        final Map<String, Long> ratings = new HashMap<>();
        // We will count each rating
        ratings.put("A", 0L);
        ratings.put("B", 0L);
        ratings.put("C", 0L);
        ratings.put("D", 0L);
        ratings.put("E", 0L);

        for (List<Measures.Measure> measureList : measures.values()) {
            for (Measures.Measure measure : measureList) {
                if ("duplicated_lines_density".equals(measure.getMetric())) {
                    String rating = FormatUtils.toDuplicationsRating(Double.parseDouble(measure.getValue()));
                    if (ratings.containsKey(rating)) {
                        ratings.put(rating, ratings.get(rating) + 1L);
                    } else {
                        ratings.put(rating, 1L);
                    }
                }
            }
        }
        return ratings;
    }

    /**
     * Unlike the other counters, nothing is seeded here, so absent letters stay missing until
     * computeGlobalRating adds them as 0; a value such as 2.0 is truncated to 2 before toRating.
     */
    private Map<String, Long> getRatingDistribution(final Map<String, List<Measures.Measure>> measures, final String rating) {
        final Map<String, Long> ratings = new HashMap<>();
        for (List<Measures.Measure> measureList : measures.values()) {
            for (Measures.Measure measure : measureList) {
                if (rating.equals(measure.getMetric())) {
                    String ratingValue = FormatUtils.toRating(Long.valueOf((long) Double.parseDouble(measure.getValue())));
                    if (ratings.containsKey(ratingValue)) {
                        ratings.put(ratingValue, ratings.get(ratingValue) + 1L);
                    } else {
                        ratings.put(ratingValue, 1L);
                    }
                }
            }
        }
        return ratings;
    }

    /**
     * OK and ERROR are seeded at 0 so callers can read both directly; any other status, such as
     * NONE, gets its own key.
     */
    private Map<String, Long> getQualityGateStatusDistribution(final Map<String, List<Measures.Measure>> measures) {
        final Map<String, Long> statuses = new HashMap<>();
        statuses.put(STATUS_OK, 0L);
        statuses.put(STATUS_ERROR, 0L);
        for (List<Measures.Measure> measureList : measures.values()) {
            for (Measures.Measure measure : measureList) {
                if ("alert_status".equals(measure.getMetric())) {
                    final String statusValue = measure.getValue();
                    if (statuses.containsKey(statusValue)) {
                        statuses.put(statusValue, statuses.get(statusValue) + 1L);
                    } else {
                        statuses.put(statusValue, 1L);
                    }
                }
            }
        }
        return statuses;
    }

    /**
     * Adds every measure whose metric is in metricKeys and ignores all others; each listed metric
     * starts at 0, so absent data sums to 0, and each value must parse as a whole number.
     */
    private Map<String, Long> getTotalMeasures(final Map<String, List<Measures.Measure>> measures, final List<String> metricKeys) {
        final Map<String, Long> totalMeasures = new HashMap<>();
        for (String metricKey : metricKeys) {
            totalMeasures.put(metricKey, 0L);
        }
        for (List<Measures.Measure> measureList : measures.values()) {
            for (Measures.Measure measure : measureList) {
                if (metricKeys.contains(measure.getMetric())) {
                    Long value = Long.parseLong(measure.getValue());
                    Long prevValue = totalMeasures.get(measure.getMetric());
                    totalMeasures.put(measure.getMetric(), prevValue + value);
                }
            }
        }
        return totalMeasures;
    }

    /**
     * Sends one component request per key, each asking for the same seventeen metrics; the branch
     * is set only when non-null and non-empty. A project whose request throws HttpException is
     * logged at debug and left out of the map, which lowers the project count used later.
     */
    private Map<String, List<Measures.Measure>> getMeasureListPerProject(final WsClient serverClient, final List<String> projectKeys, final String branch) {
        final Map<String, List<Measures.Measure>> measures = new HashMap<>();
        for (String projectKey : projectKeys) {
            LOGGER.debug("Getting measures for project {}", projectKey);
            final ComponentRequest componentRequest = new ComponentRequest();
            try {
                componentRequest.setMetricKeys(Arrays.asList("reliability_rating", "security_rating", "sqale_rating", "ncloc_language_distribution", "ncloc",
                        "bugs", "vulnerabilities", "code_smells", "duplicated_lines", "duplicated_lines_density", "lines", "conditions_to_cover", "coverage",
                        "uncovered_conditions", "lines_to_cover", "uncovered_lines", "alert_status"));
                componentRequest.setComponent(projectKey);
                if ((branch != null) && !branch.isEmpty()) {
                    componentRequest.setBranch(branch);
                }
                measures.put(projectKey, serverClient.measures().component(componentRequest).getComponent().getMeasuresList());
            } catch (HttpException h) {
                LOGGER.debug("Unable to get information from project: {}", h.getMessage());
            }
        }

        return measures;
    }

    /**
     * True only for version strings starting with 7., so 7.9.1 matches and 8.0 does not; a null
     * version gives false.
     */
    private boolean isSonarQube7X() {
        return this.serverVersion != null && this.serverVersion.startsWith("7.");
    }

    /**
     * Parses the first two dot-separated numbers as the major and the minor, so "8.2.0" gives 8
     * and 2 and "10.1" gives 10 and 1. A null or a version without a minor throws instead of
     * returning false.
     */
    private boolean isSonarQubePrevious8x3() {
        int major = Integer.parseInt(this.serverVersion.split("\\.")[0]);
        int minor = Integer.parseInt(this.serverVersion.split("\\.")[1]);
        // Any 7.x counts as earlier. For major 8 the minor decides, so 8.2 gives true and 8.3
        // false; 9.0 and 10.1 give false, and so do versions before 7.
        return isSonarQube7X() || (major == 8 && minor <= 2);
    }

}
