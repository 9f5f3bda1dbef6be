/*
 * Counts and lists a SonarQube server's or SonarCloud's security hotspots that are still to be
 * reviewed, through the web-service client held in `wsClient`. Most public methods read the server
 * version first and pick one of two paths: the hotspots search API for 8.2 and later or
 * SonarCloud, or an issues search with a rules facet for 7.x. The per-rule and per-severity
 * methods call the hotspots show endpoint once for each hotspot to learn its rule. The breakdown
 * methods turn each searched hotspot into a `SonarQubeHotspotsPerCategory` and group those rows by
 * priority and by category. The project-object overloads fan out over an application's or
 * portfolio's child projects and merge the results.
 */
package es.lornelio.managers;

import es.lornelio.api.SonarQubeApplication;
import es.lornelio.api.SonarQubeHotspotCategory;
import es.lornelio.api.SonarQubeHotspotsBreakdown;
import es.lornelio.api.SonarQubeHotspotsPerCategory;
import es.lornelio.api.SonarQubePortfolio;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.hotspots.ShowRequest;
import org.sonarqube.ws.client.issues.SearchRequest;

/**
 * Has one final client field and no other instance state, so an instance can serve any number of
 * calls in turn.
 */
public class SonarQubeHotspotManager {

    private static final String SONARCLOUD_URL = "https://sonarcloud.io";
    /**
     * Status filter on every hotspots search here, so reviewed hotspots are never counted or
     * listed.
     */
    private static final String TO_REVIEW = "TO_REVIEW";
    /**
     * Used both as the facet requested from the issues search and as the property that selects
     * that facet in the response.
     */
    private static final String RULES = "rules";
    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeHotspotManager.class);
    /**
     * Category key that `sortBySonarQubeHotspotPerCategoriesCount` takes out of the size ordering
     * and places last.
     */
    private static final String OTHERS_CATEGORY_KEY = "others";

    /**
     * Page size kept as a String because the search requests take it that way; the paging maths
     * parses it back to 500.
     */
    private static final String PS_PARAMETER = "500";
    private final WsClient wsClient;

    /**
     * Builds a throwaway manager around the given client and returns its breakdown for one project
     * key and branch.
     */
    protected static SonarQubeHotspotsBreakdown getSonarQubeHotspotsBreakdown(WsClient wsClient, String projectKey,String branchName){
        SonarQubeHotspotManager sonarQubeHotspotManager = new SonarQubeHotspotManager(wsClient);
        return  sonarQubeHotspotManager.getSonarQubeHotspotsBreakdown(projectKey,branchName);
    }

    /**
     * Same as above for several keys with no branch; with more than one key no branch filter is
     * sent at all.
     */
    protected static SonarQubeHotspotsBreakdown getSonarQubeHotspotsBreakdown(WsClient wsClient, List<String> projectKeys){
        SonarQubeHotspotManager sonarQubeHotspotManager = new SonarQubeHotspotManager(wsClient);
        return  sonarQubeHotspotManager.getSonarQubeHotspotsBreakdown(projectKeys);
    }


    public SonarQubeHotspotManager(WsClient wsClient) {
        this.wsClient = wsClient;
    }

    /**
     * Builds its own client from a server base URL and a token. The other constructor reuses a
     * client supplied by the caller.
     */
    public SonarQubeHotspotManager(String server, String token) {
        this.wsClient = WsClientFactories.getDefault()
                .newClient(HttpConnector.newBuilder()
                        .url(server)
                        .token(token)
                        .build());
    }

    /**
     * PROJECT delegates straight to the key-based overload. APPLICATION and PORTFOLIO add the
     * per-rule counts of every child project into one map, and any other qualifier gives an empty
     * map; the merged map is then ordered by count, highest first.
     */
    public Map<String, Long> getSecurityHotspotsByRule(SonarQubeProject sonarQubeProject, String projectBranch) {
        Map<String, Long> rulesList = new HashMap<>();

        switch (sonarQubeProject.getSonarQubeQualifier()) {
            case PROJECT: {
                return getSecurityHotspotsByRule(sonarQubeProject.getKey(), projectBranch);
            }
            case APPLICATION: {
                ((SonarQubeApplication) sonarQubeProject).getProjects().forEach(project ->                            {
                        Map<String, Long> projectHotspotsMap = getSecurityHotspotsByRule(project.getKey(), project.getBranchName());
                        projectHotspotsMap.forEach((rule, count) -> {
                            // Sums counts across children: if one child has rule R twice and
                            // another has it three times, R ends at 5.
                            Long tempCount = 0L;
                            tempCount = rulesList.getOrDefault(rule, tempCount);
                            tempCount += count;
                            rulesList.put(rule, tempCount);
                        });
                });
                break;
            }
            case PORTFOLIO: {
                ((SonarQubePortfolio) sonarQubeProject).getSonarQubeProjectList().forEach(project -> {
                    // Portfolio children have no branch of their own here, so all of them are
                    // queried with the branch passed in.
                    Map<String, Long> projectHotspotsMap = getSecurityHotspotsByRule(project.getKey(), projectBranch);
                    projectHotspotsMap.forEach((rule, count) -> {
                        Long tempCount = 0L;
                        tempCount = rulesList.getOrDefault(rule, tempCount);
                        tempCount += count;
                        rulesList.put(rule, tempCount);
                    });
                });

                break;
            }
            default: {
                break;
            }
        }

        return sortByValue(rulesList);

    }


    /**
     * A null branch means no branch filter is added to the search.
     */
    public Map<String, Long> getSecurityHotspotsByRule(String projectKey) {
        return getSecurityHotspotsByRule(projectKey, null);
    }

    /**
     * Returns rule key to number of open hotspots, ordered by count, highest first. When the
     * server version cannot be read, it falls back to "7.9" and therefore to the issues search,
     * unless the base URL is SonarCloud.
     */
    public Map<String, Long> getSecurityHotspotsByRule(String projectKey, String branchName) {
        Map<String, Long> rulesList = new HashMap<>();

        String version = "7.9";
        try {
            version = SonarQubeServerManager.getSonarQubeVersion(this.wsClient);
        } catch (SonarQubeException e) {
            LOGGER.error("Unable to get SonarQube version from server: {}", e.getMessage(), e);
            LOGGER.warn("We will use {} LTS to retrieve hotsposts", version);
        }

        // The first two dot-separated numbers are the major and the minor, so "9.4.1" gives major
        // 9 and minor 4, and "10.2" major 10. The fallback "7.9" gives major 7 and minor 9, which
        // takes the issues-facet path below.
        int majorVersion = Integer.parseInt(version.split("\\.")[0]);
        int minorVersion = Integer.parseInt(version.split("\\.")[1]);
        // Substring test on the client's base URL. `useHotspotApiEndpoint` instead tests whether
        // the URL starts with the SonarCloud constant.
        boolean isCloud = this.wsClient.wsConnector().baseUrl().contains("sonarcloud.io");
        // True for 8.2 and later: 8.1 gives false, 8.2 and 9.0 give true.
        boolean higherThanSQ7 = majorVersion > 8 || (majorVersion == 8 && minorVersion >= 2);
        LOGGER.debug("Retrieving hotspots from SonarQube version: {} (major version {} minor version {})", version,majorVersion,minorVersion);

        // SonarQube 8.2 or later, or SonarCloud
        if (higherThanSQ7 || isCloud) {
            // The search result lacks the rule, so each hotspot costs one extra show request; 300
            // hotspots mean 300 more calls.
            List<Hotspots.SearchWsResponse.Hotspot> hotspotsList = getSecurityHotspotsForSonarQubeHigherThan7(projectKey, branchName);

            for (Hotspots.SearchWsResponse.Hotspot hotspot : hotspotsList) {
                try {
                    String hotspotKey = hotspot.getKey();

                    ShowRequest showHotspotRequest = new ShowRequest();
                    showHotspotRequest.setHotspot(hotspotKey);
                    Hotspots.ShowWsResponse hotspotsResponse = this.wsClient.hotspots().show(showHotspotRequest);
                    String rule = hotspotsResponse.getRule().getKey();
                    // Adds one per hotspot, so three hotspots of rule R give R → 3.
                    rulesList.put(rule, rulesList.getOrDefault(rule, 0L) + 1L);

                } catch (Exception e) {
                    // A failed show request only skips that hotspot, which leaves the totals short
                    // by one rather than aborting the whole count.
                    LOGGER.warn("Error getting info from hotspot ({}), reason: {}", hotspot.getKey(), e.getMessage());
                }

            }
        } else {
            // Servers before 7 get no search and an empty map.
            if (majorVersion >= 7) {

                SearchRequest searchRequest = new SearchRequest();
                searchRequest.setComponentKeys(Collections.singletonList(projectKey));
                searchRequest.setTypes(Collections.singletonList(Common.RuleType.SECURITY_HOTSPOT.toString()));
                searchRequest.setFacets(Collections.singletonList(RULES));
                // Restricts the issues search to unresolved hotspot issues, the older server's
                // counterpart of the TO_REVIEW status.
                searchRequest.setResolved("false");

                if (branchName != null && !branchName.isEmpty()) {
                    searchRequest.setBranch(branchName);
                }

                // Counts come from the facet, so no per-hotspot requests are made on this path.
                rulesList.putAll(getSecurityHotspotsForSonarQube7(searchRequest));

                LOGGER.debug("Total hotspots rules with issues found:  {}", rulesList.size());

            } else {
                LOGGER.warn("SonarQube {} version doesn't support Security HotSpots. No HotSpots found.", version);
            }

        }

        return sortByValue(rulesList);

    }

    /**
     * Runs one issues search and copies each value of the rules facet as rule key → count. Other
     * facets are ignored, and a response with no rules facet gives an empty map.
     */
    protected Map<String, Long> getSecurityHotspotsForSonarQube7(SearchRequest searchRequest) {
        Map<String, Long> tempMap = new HashMap<>();

        Issues.SearchWsResponse response = this.wsClient.issues().search(searchRequest);

        List<Common.Facet> facetsList = response.getFacets().getFacetsList();

        for (Common.Facet facet : facetsList) {
            if (RULES.equals(facet.getProperty())) {
                List<Common.FacetValue> facetValuesList = facet.getValuesList();
                for (Common.FacetValue value : facetValuesList) {
                    tempMap.put(value.getVal(), value.getCount());
                }
            }
        }

        return tempMap;
    }


    /**
     * Severity null disables the severity filter, so every open hotspot is counted per rule.
     */
    public Map<String, Long> getAllSecurityHotspots(String projectKey) {
        return getSecurityHotspotsForSeverity(projectKey, null, null);
    }

    public Map<String, Long> getAllSecurityHotspots(String projectKey, String branchName) {
        return getSecurityHotspotsForSeverity(projectKey, null, branchName);
    }

    public Map<String, Long> getSecurityHotspotsForSeverity(String projectKey, String severity) {
        return getSecurityHotspotsForSeverity(projectKey, severity, null);
    }

    /**
     * Same two-path logic as `getSecurityHotspotsByRule`, plus a severity filter. On the newer
     * path each hotspot needs a show request and a rule lookup to learn its severity. On the older
     * path the severity goes into the issues search itself.
     */
    public Map<String, Long> getSecurityHotspotsForSeverity(String projectKey, String severity, String branchName) {
        Map<String, Long> rulesList = new HashMap<>();

        String version = "7.9";
        try {
            version = SonarQubeServerManager.getSonarQubeVersion(this.wsClient);
        } catch (SonarQubeException e) {
            LOGGER.error("Unable to get SonarQube version from server: {}", e.getMessage(), e);
            LOGGER.warn("We will use {} LTS to retrieve hotsposts", version);
        }

        int majorVersion = Integer.parseInt(version.split("\\.")[0]);
        int minorVersion = Integer.parseInt(version.split("\\.")[1]);
        boolean isCloud = this.wsClient.wsConnector().baseUrl().contains("sonarcloud.io");
        boolean higherThanSQ7 = majorVersion > 8 || (majorVersion == 8 && minorVersion >= 2);
        LOGGER.debug("Retrieving hotspots for {} for severity {} and version {} (major version {} minor version {})", projectKey,severity,version,majorVersion,minorVersion);

        // SonarQube 8.2 or later, or SonarCloud
        if (higherThanSQ7 || isCloud) {
            List<Hotspots.SearchWsResponse.Hotspot> hotspotsList = getSecurityHotspotsForSonarQubeHigherThan7(projectKey, branchName);

            for (Hotspots.SearchWsResponse.Hotspot hotspot : hotspotsList) {
                try {
                    // Get Hotspot rule
                    String hotspotKey = hotspot.getKey();

                    ShowRequest showHotspotRequest = new ShowRequest();
                    showHotspotRequest.setHotspot(hotspotKey);
                    Hotspots.ShowWsResponse hotspotsResponse = this.wsClient.hotspots().show(showHotspotRequest);
                    String rule = hotspotsResponse.getRule().getKey();

                    // A second request per hotspot, fetching the rule's definition to read its
                    // severity.
                    String ruleSeverity = SonarQubeRuleManager.getRule(this.wsClient, rule).getSeverity();

                    // A null severity matches every hotspot; otherwise only an exact string match
                    // is counted.
                    if (severity != null && !severity.equals(ruleSeverity)) {
                        continue;
                    }

                    rulesList.put(rule, rulesList.getOrDefault(rule, 0L) + 1L);

                } catch (Exception e) {
                    // Any failure in the show or rule lookup skips just this hotspot, so the
                    // counts can be lower than the server's total.
                    LOGGER.warn("Error getting info from hotspot ({}), reason: {}", hotspot.getKey(), e.getMessage());
                }

            }
        } else {
            if (majorVersion >= 7) {

                SearchRequest searchRequest = new SearchRequest();
                searchRequest.setComponentKeys(Collections.singletonList(projectKey));
                searchRequest.setTypes(Collections.singletonList(Common.RuleType.SECURITY_HOTSPOT.toString()));
                // Left unset when severity is null, so the facet counts cover all severities.
                if (severity != null) {
                    searchRequest.setSeverities(Collections.singletonList(severity));
                }
                searchRequest.setFacets(Collections.singletonList(RULES));
                searchRequest.setResolved("false");

                if (branchName != null && !branchName.isEmpty()) {
                    searchRequest.setBranch(branchName);
                }

                rulesList.putAll(getSecurityHotspotsForSonarQube7(searchRequest));

                LOGGER.debug("Total hotspots rules with issues found for severity {}:  {}", severity, rulesList.size());


            } else {
                LOGGER.warn("SonarQube {} version doesn't support Security HotSpots. No HotSpots found.", version);
            }

        }

        return sortByValue(rulesList);
    }

    public List<Hotspots.ShowWsResponse> getSecurityHotspotsForRule(String projectKey, String rule) {
        return getSecurityHotspotsForRule(projectKey, rule, null);
    }

    /**
     * Collects the full show responses of hotspots whose rule key equals `rule`. An application
     * uses each child's own branch, a portfolio uses `projectBranch` for every child, and other
     * qualifiers give an empty list.
     */
    public List<Hotspots.ShowWsResponse> getSecurityHotspotsForRule(SonarQubeProject sonarQubeProject, String rule, String projectBranch) {
        List<Hotspots.ShowWsResponse> hotspotsList = new ArrayList<>();

        switch (sonarQubeProject.getSonarQubeQualifier()) {
            case PROJECT: {
                return getSecurityHotspotsForRule(sonarQubeProject.getKey(), rule, projectBranch);
            }
            case APPLICATION: {
                ((SonarQubeApplication) sonarQubeProject).getProjects().forEach(project ->                            {
                    List<Hotspots.ShowWsResponse> appProjectHotspotsList = getSecurityHotspotsForRule(project.getKey(), rule, project.getBranchName());
                    hotspotsList.addAll(appProjectHotspotsList);
                });
                break;
            }
            case PORTFOLIO: {
                ((SonarQubePortfolio) sonarQubeProject).getSonarQubeProjectList().forEach(project -> {
                    List<Hotspots.ShowWsResponse> portFolioHotspotsList = getSecurityHotspotsForRule(project.getKey(), rule, projectBranch);
                    hotspotsList.addAll(portFolioHotspotsList);
                });

                break;
            }
            default: {
                break;
            }
        }

        return hotspotsList;
    }
    /**
     * Always uses the hotspots search API without checking the server version. Exceptions from a
     * show call are not caught here, so they reach the caller. `rule` must be non-null because
     * `equals` is called on it.
     */
    public List<Hotspots.ShowWsResponse> getSecurityHotspotsForRule(String projectKey, String rule, String branchName) {
        List<Hotspots.ShowWsResponse> hotspotsList = new ArrayList<>();

        List<Hotspots.SearchWsResponse.Hotspot> tempHotspotsList = getSecurityHotspotsForSonarQubeHigherThan7(projectKey, branchName);

        for (Hotspots.SearchWsResponse.Hotspot hotspot : tempHotspotsList) {
            String hotspotKey = hotspot.getKey();

            ShowRequest showHotspotRequest = new ShowRequest();
            showHotspotRequest.setHotspot(hotspotKey);
            Hotspots.ShowWsResponse hotspotsResponse = this.wsClient.hotspots().show(showHotspotRequest);
            // Matching is done client-side: every open hotspot is fetched in full and only the
            // ones whose rule key matches are kept.
            if (rule.equals(hotspotsResponse.getRule().getKey())) {
                hotspotsList.add(hotspotsResponse);
            }
        }

        return hotspotsList;
    }

    /**
     * Fetches all TO_REVIEW hotspots of one project (and branch, if given) in pages of 500. The
     * first response is page 1, so the loop starts at page 2. With 1234 hotspots, ceil(1234 /
     * 500.0) = 3 pages, so pages 2 and 3 are requested and up to 1234 entries are returned.
     */
    protected List<Hotspots.SearchWsResponse.Hotspot> getSecurityHotspotsForSonarQubeHigherThan7(String projectKey, String branchName) {

        org.sonarqube.ws.client.hotspots.SearchRequest request = new org.sonarqube.ws.client.hotspots.SearchRequest();
        request.setPs(PS_PARAMETER);
        request.setProjectKey(projectKey);
        request.setStatus(TO_REVIEW);

        if (branchName != null && !branchName.isEmpty()) {
            request.setBranch(branchName);
        }

        Hotspots.SearchWsResponse hotspotsResponse = this.wsClient.hotspots().search(request);
        // Copied into a mutable list because the later pages are appended to it.
        List<Hotspots.SearchWsResponse.Hotspot> hotspotsList = new ArrayList<>(hotspotsResponse.getHotspotsList());

        if (hotspotsResponse.hasPaging()) {

            // Get total hotspots number of issues
            Integer totalNumberOfHotspots = hotspotsResponse.getPaging().getTotal();

            // SonarQube limit
            if (totalNumberOfHotspots > 10000) {
                LOGGER.warn("Found {} hotspots and SonarQube limit is 10000 hotspots. We will only return the first 10000 hotspots!", totalNumberOfHotspots);
            }
            LOGGER.debug("Total hotspots found: {}", totalNumberOfHotspots);
            // Get number of pages to iterate
            Integer ps = Integer.valueOf(PS_PARAMETER);
            // Divides by a double so the ceiling rounds a partial last page up; integer division
            // would drop it.
            double totalProjectHotspotsPages = Math.ceil(totalNumberOfHotspots / ps.doubleValue());
            LOGGER.debug("Total hotspot pages:  {}", totalProjectHotspotsPages);

            final double limitPages = 20; // 20 pages of 500 hotspots reach the 10K SonarQube limit
            // With 12000 hotspots the count of 24 pages is cut to 20, so at most 10000 hotspots
            // are fetched.
            totalProjectHotspotsPages = Math.min(totalProjectHotspotsPages, limitPages);

            // Iterate all pages
            for (int i = 2; i <= totalProjectHotspotsPages; i++) {

                LOGGER.debug("Requesting hotspots page {} of {}", i, totalProjectHotspotsPages);

                // A fresh request for each page repeats every filter of the first request and only
                // adds the page number.
                org.sonarqube.ws.client.hotspots.SearchRequest requestTemp = new org.sonarqube.ws.client.hotspots.SearchRequest();

                requestTemp.setPs(PS_PARAMETER);
                requestTemp.setProjectKey(projectKey);
                requestTemp.setStatus(TO_REVIEW);
                requestTemp.setP(Integer.toString(i));

                if (branchName != null && !branchName.isEmpty()) {
                    requestTemp.setBranch(branchName);
                }

                hotspotsResponse = this.wsClient.hotspots().search(requestTemp);
                hotspotsList.addAll(hotspotsResponse.getHotspotsList());
            }

        }

        return hotspotsList;
    }

    /**
     * Wraps a single key in a one-element list, which the list overload treats as a project, so
     * the branch is applied.
     */
    public SonarQubeHotspotsBreakdown getSonarQubeHotspotsBreakdown(String key, String branchName) {
        return this.getSonarQubeHotspotsBreakdown(Collections.singletonList(key), branchName);
    }

    public SonarQubeHotspotsBreakdown getSonarQubeHotspotsBreakdown(List<String> keys) {
        return this.getSonarQubeHotspotsBreakdown(keys,null);
    }
    /**
     * Builds a breakdown from one list of hotspot rows already sorted HIGH, MEDIUM, LOW. It
     * records counts per category key and per priority, splits the rows into three priority lists,
     * and groups each of those by category. The groups are ordered largest first, with "others"
     * last.
     */
    public SonarQubeHotspotsBreakdown getSonarQubeHotspotsBreakdown(List<String> keys,String branchName) {

        // Categories map
        Map<String, Long> categoriesMap = new HashMap<>();
        Map<String, Long> priorityMap = new HashMap<>();

        SonarQubeHotspotsBreakdown sonarQubeHotspotsBreakdown = new SonarQubeHotspotsBreakdown();

        List<SonarQubeHotspotsPerCategory> hotspotsList = getSonarQubeHotspotsPerCategoryList(keys,branchName);

        // Save SonarQubeHotspotsPerCategory
        sonarQubeHotspotsBreakdown.setSonarQubeHotspotsPerCategoriesByPriority(hotspotsList);

        // Counts rows, not distinct hotspots: two HIGH rows in category C and one LOW row in C
        // give C → 3, HIGH → 2 and LOW → 1.
        hotspotsList.forEach(sonarQubeHotspotsPerCategory -> {
            Long tempCategoryCount = 0L;
            tempCategoryCount = categoriesMap.getOrDefault(sonarQubeHotspotsPerCategory.getCategoryKey(),tempCategoryCount);
            tempCategoryCount++;

            Long tempPriorityCount = 0L;
            tempPriorityCount = priorityMap.getOrDefault(sonarQubeHotspotsPerCategory.getPriority(),tempPriorityCount);
            tempPriorityCount++;

            categoriesMap.put(sonarQubeHotspotsPerCategory.getCategoryKey(),tempCategoryCount);
            priorityMap.put(sonarQubeHotspotsPerCategory.getPriority(),tempPriorityCount);
        });

        sonarQubeHotspotsBreakdown.setCategories(categoriesMap);
        sonarQubeHotspotsBreakdown.setPriorities(priorityMap);

        // Filter lists
        List<SonarQubeHotspotsPerCategory> lowSeverityList = hotspotsList.stream().filter(sonarQubeHotspotsPerCategory -> sonarQubeHotspotsPerCategory.getPriority().equals("LOW")).collect(Collectors.toList());
        List<SonarQubeHotspotsPerCategory> mediumSeverityList = hotspotsList.stream().filter(sonarQubeHotspotsPerCategory -> sonarQubeHotspotsPerCategory.getPriority().equals("MEDIUM")).collect(Collectors.toList());
        List<SonarQubeHotspotsPerCategory> highSeverityList = hotspotsList.stream().filter(sonarQubeHotspotsPerCategory -> sonarQubeHotspotsPerCategory.getPriority().equals("HIGH")).collect(Collectors.toList());

        sonarQubeHotspotsBreakdown.setLowHotspotsPerCategoryList(lowSeverityList);
        sonarQubeHotspotsBreakdown.setMediumHotspotsPerCategoryList(mediumSeverityList);
        sonarQubeHotspotsBreakdown.setHighHotspotsPerCategoryList(highSeverityList);

        // CategoryKey => List<SonarQubeHotspotsPerCategory>
        Map<String, List<SonarQubeHotspotsPerCategory>> lowPriorityHotspotsPerCategory = getSecurityHotspotPerCategoryByPriority(categoriesMap,lowSeverityList);
        Map<String, List<SonarQubeHotspotsPerCategory>> mediumPriorityHotspotsPerCategory = getSecurityHotspotPerCategoryByPriority(categoriesMap,mediumSeverityList);
        Map<String, List<SonarQubeHotspotsPerCategory>> highPriorityHotspotsPerCategory = getSecurityHotspotPerCategoryByPriority(categoriesMap,highSeverityList);

        // Sort by priority
        Map<String, List<SonarQubeHotspotsPerCategory>> sonarQubeHotspotsPerCategoriesByPriorityMap = new LinkedHashMap<>();
        sonarQubeHotspotsPerCategoriesByPriorityMap.putAll(sortBySonarQubeHotspotPerCategoriesCount(highPriorityHotspotsPerCategory));
        sonarQubeHotspotsPerCategoriesByPriorityMap.putAll(sortBySonarQubeHotspotPerCategoriesCount(mediumPriorityHotspotsPerCategory));
        sonarQubeHotspotsPerCategoriesByPriorityMap.putAll(sortBySonarQubeHotspotPerCategoriesCount(lowPriorityHotspotsPerCategory));

        sonarQubeHotspotsBreakdown.setSonarQubeHotspotsPerCategoriesByPriorityMap(sonarQubeHotspotsPerCategoriesByPriorityMap);

        // Save maps
        sonarQubeHotspotsBreakdown.setLowSecurityHotspotPerCategory(lowPriorityHotspotsPerCategory);
        sonarQubeHotspotsBreakdown.setMediumSecurityHotspotPerCategory(mediumPriorityHotspotsPerCategory);
        sonarQubeHotspotsBreakdown.setHighSecurityHotspotPerCategory(highPriorityHotspotsPerCategory);
        return sonarQubeHotspotsBreakdown;
    }

    /**
     * Groups the given rows by category key, using only keys present in `categoriesMap`, then
     * orders the groups by size. Keys in that map are unique, so each row is added to at most one
     * group.
     */
    private static Map<String, List<SonarQubeHotspotsPerCategory>> getSecurityHotspotPerCategoryByPriority(Map<String, Long> categoriesMap, List<SonarQubeHotspotsPerCategory> list){
        Map<String,List<SonarQubeHotspotsPerCategory>> tempMap = new HashMap<>();
        list.forEach(sonarQubeHotspotsPerCategory -> {
            categoriesMap.keySet().forEach(key -> {
                // Get equal categories rules
                if(key.equals(sonarQubeHotspotsPerCategory.getCategoryKey())){
                    List<SonarQubeHotspotsPerCategory> tempList = new ArrayList<>();
                    tempList = tempMap.getOrDefault(key,tempList);
                    tempList.add(sonarQubeHotspotsPerCategory);
                    tempMap.put(key,tempList);
                }
            });
        });

        return sortBySonarQubeHotspotPerCategoriesCount(tempMap);
    }


    /**
     * Returns one row per open hotspot for the given keys, ordered by priority. A single key
     * counts as a project and gets the branch filter and a branch in its link; several keys get
     * neither. Any exception, including an unreadable or too-short version, is logged and ends
     * collection early, so the rows gathered before the failure are still returned.
     */
    public List<SonarQubeHotspotsPerCategory> getSonarQubeHotspotsPerCategoryList(List<String> projectKeys,String branchName) {
        List<SonarQubeHotspotsPerCategory> hotspotsList = new ArrayList<>();
            try {
                // This service is only supported in SonarQube 8.2 or later and SonarCloud
                String version =  SonarQubeServerManager.getSonarQubeVersion(this.wsClient);

                if (useHotspotApiEndpoint(this.wsClient.wsConnector().baseUrl(), version)) {

                    // Decided once for the whole list: a single key means a project search;
                    // several keys are searched without a branch.
                    boolean isProject = projectKeys.size() == 1;

                    projectKeys.forEach(projectKey ->{
                        org.sonarqube.ws.client.hotspots.SearchRequest request = createSearchHotspotRequest(projectKey,branchName,isProject);

                        Hotspots.SearchWsResponse securityHotspotsBySonarQube = this.wsClient.hotspots().search(request);

                        securityHotspotsBySonarQube.getHotspotsList().forEach(hotspot ->         {
                            SonarQubeHotspotsPerCategory hotspotsPerCategory  = createSonarQubeHotspotsPerCategory(hotspot,this.wsClient.wsConnector().baseUrl(),branchName,isProject);
                            hotspotsList.add(hotspotsPerCategory);
                        });

                        // Get total issues
                        Integer totalHotspots = securityHotspotsBySonarQube.getPaging().getTotal();
                        LOGGER.debug("Total hotspots found: {}", totalHotspots);

                        // Check if there are pages
                        if (securityHotspotsBySonarQube.hasPaging()) {

                            // SonarQube limit
                            if (totalHotspots > 10000) {
                                LOGGER.warn("Found {} hotspots and SonarQube limit is 10000 hotspots. We will only return the first 10000 hotspots!", totalHotspots);
                            }

                            // Get number of pages to iterate
                            Integer ps = Integer.valueOf(PS_PARAMETER);
                            // Same paging scheme as `getSecurityHotspotsForSonarQubeHigherThan7`:
                            // page 1 comes from the first search, and at most 20 pages of 500 are
                            // read for each key.
                            double totalProjectHotspotsPages = Math.ceil(totalHotspots / ps.doubleValue());
                            LOGGER.debug("Total hotspot pages:  {}", totalProjectHotspotsPages);

                            final double limitPages = 20; // 20 pages of 500 hotspots reach the 10K SonarQube limit
                            totalProjectHotspotsPages = Math.min(totalProjectHotspotsPages, limitPages);

                            // Iterate all pages
                            for (int i = 2; i <= totalProjectHotspotsPages; i++) {

                                LOGGER.debug("Requesting hotspots page {} of {}", i, totalProjectHotspotsPages);

                                org.sonarqube.ws.client.hotspots.SearchRequest requestTemp = createSearchHotspotRequest(projectKey,branchName,isProject);
                                requestTemp.setP(Integer.toString(i));

                                securityHotspotsBySonarQube = this.wsClient.hotspots().search(requestTemp);
                                securityHotspotsBySonarQube.getHotspotsList().forEach(hotspot ->  {
                                    SonarQubeHotspotsPerCategory hotspotsPerCategory  = createSonarQubeHotspotsPerCategory(hotspot,this.wsClient.wsConnector().baseUrl(),branchName,isProject);
                                    hotspotsList.add(hotspotsPerCategory);
                                });

                            }

                        }
                    });


                } else {
                    LOGGER.warn("SonarQube version ({}), is not compatible with SonarQubeHotspotsBreakdown, you need to use SonarQubeIssuesBreakdown.", version);
                }

            } catch (Exception e) {
                LOGGER.error("Error getting SonarQube/SonarCloud hotspot, reason -> {}", e.getMessage());
                LOGGER.debug("Error getting SonarQube/SonarCloud hotspot", e);
            }

        // Runs on both the success path and the exception path, so callers always receive a sorted
        // list, possibly empty.
        return sortSonarQubeHotspotsPerCategoryListByPriority(hotspotsList);
    }

    /**
     * The branch is set only for a single-project search with a non-empty name; the page number is
     * left to the caller.
     */
    private static org.sonarqube.ws.client.hotspots.SearchRequest createSearchHotspotRequest(String projectKey, String branchName, boolean isProject){
        // Create REST call request
        org.sonarqube.ws.client.hotspots.SearchRequest request = new org.sonarqube.ws.client.hotspots.SearchRequest();
        request.setProjectKey(projectKey);
        request.setPs(PS_PARAMETER);
        request.setStatus(TO_REVIEW);

        if (isProject && (branchName != null && !branchName.isEmpty())) {
            request.setBranch(branchName);
        }
        return request;
    }

    /**
     * Copies the search fields into a row and strips branch markers out of the names. With branch
     * "dev", project "app:BRANCH:dev" becomes "app", and component "app:src/A.java:BRANCH:dev"
     * loses "app:" and then ":BRANCH:dev", leaving "src/A.java". A null branch makes the marker
     * ":BRANCH:null", which normally matches nothing.
     */
    private static SonarQubeHotspotsPerCategory createSonarQubeHotspotsPerCategory(Hotspots.SearchWsResponse.Hotspot hotspot, String sonarQubeURL,String branchName, boolean isProject){
        String branchURLFilter = ":BRANCH:" + branchName;
        SonarQubeHotspotsPerCategory sonarQubeHotspotsPerCategory = new SonarQubeHotspotsPerCategory();

        // Process project and component names
        String projectName = hotspot.getProject().replace(branchURLFilter, "");
        String className = hotspot.getComponent().replace(projectName + ":", "").replace(branchURLFilter, "");

        sonarQubeHotspotsPerCategory.setProject(projectName);
        sonarQubeHotspotsPerCategory.setComponent(className);
        sonarQubeHotspotsPerCategory.setKey(hotspot.getKey());
        sonarQubeHotspotsPerCategory.setStatus(hotspot.getStatus());
        sonarQubeHotspotsPerCategory.setMessage(hotspot.getMessage());
        sonarQubeHotspotsPerCategory.setCodeLine(hotspot.getLine());
        sonarQubeHotspotsPerCategory.setCategoryKey(hotspot.getSecurityCategory());
        // The category key is kept raw, and a category object is also resolved from it through
        // `SonarQubeHotspotCategory`.
        sonarQubeHotspotsPerCategory.setCategory(SonarQubeHotspotCategory.getHotspotCategory(hotspot.getSecurityCategory()));
        // The server's vulnerability probability becomes the row's priority, and that value drives
        // all later grouping and sorting.
        sonarQubeHotspotsPerCategory.setPriority(hotspot.getVulnerabilityProbability());
        sonarQubeHotspotsPerCategory.setType(Common.RuleType.SECURITY_HOTSPOT.toString());
        sonarQubeHotspotsPerCategory.setResolution(hotspot.getResolution());

        // Only single-project rows carry the branch in their link.
        if(isProject) {
            sonarQubeHotspotsPerCategory.setLineUrl(getSecurityHotspotLineUrl(sonarQubeURL,sonarQubeHotspotsPerCategory, branchName));
        }else{
            sonarQubeHotspotsPerCategory.setLineUrl(getSecurityHotspotLineUrl(sonarQubeURL,sonarQubeHotspotsPerCategory,null));
        }

        return sonarQubeHotspotsPerCategory;
    }

    /**
     * Orders rows HIGH, MEDIUM, then LOW by their position in the fixed list. A priority outside
     * those three gets index -1 and sorts first. The stream sort is stable, so rows of equal
     * priority keep their fetch order.
     */
    private static List<SonarQubeHotspotsPerCategory> sortSonarQubeHotspotsPerCategoryListByPriority(List<SonarQubeHotspotsPerCategory> sonarQubeHotspotsPerCategoryList) {
        List<String> priorities = Arrays.asList("HIGH", "MEDIUM", "LOW");

        return sonarQubeHotspotsPerCategoryList.stream()
                .sorted(Comparator.comparing((SonarQubeHotspotsPerCategory issue) -> priorities.indexOf(issue.getPriority()))
                        .thenComparing(SonarQubeHotspotsPerCategory::getPriority))
                .collect(Collectors.toList());
    }

    /**
     * This is true for SonarCloud or for 8.2 and later: 8.1 gives false, 8.2 and 10.x give true.
     * Versions shorter than three characters are rejected before parsing.
     */
    protected static boolean useHotspotApiEndpoint(String baseUrl, String version) {
        if (version.length() < 3) throw new IllegalArgumentException("Wrong sonarqube version length ("+version+")");
        int major = Integer.parseInt(version.split("\\.")[0]);
        int minor = Integer.parseInt(version.split("\\.")[1]);

        // Example: "7.9" gives major 7, so the bracket is true and its negation false. The result
        // is then true only when the base URL starts with the SonarCloud constant.
        return baseUrl.startsWith(SONARCLOUD_URL) || !(major <= 8 && (major != 8 || minor < 2));
    }

    /**
     * Builds a link to one hotspot from the server URL, the project and the hotspot key, adding
     * the branch when one is given. One trailing slash is removed first so the path joins with a
     * single slash. SonarCloud URLs also get a "/project" segment before the security hotspots
     * path.
     */
    private static String getSecurityHotspotLineUrl(String sonarQubeServerURL, SonarQubeHotspotsPerCategory sonarQubeHotspotsPerCategory, String projectBranch) {
        StringBuilder linkURL = new StringBuilder(sonarQubeServerURL);

        if (linkURL.toString().endsWith("/")) {
            linkURL.setLength(linkURL.length() - 1);
        }

        // Tested on the original argument, which still has any trailing slash; the prefix test is
        // not affected by that slash.
        if (sonarQubeServerURL.startsWith(SONARCLOUD_URL)) {
            linkURL.append("/project");
        }

        linkURL.append("/security_hotspots?id=")
                .append(sonarQubeHotspotsPerCategory.getProject())
                .append("&hotspots=")
                .append(sonarQubeHotspotsPerCategory.getKey());

        if (projectBranch != null && !projectBranch.isEmpty()) {
            linkURL.append("&branch=").append(projectBranch);
        }

        return linkURL.toString();

    }

    /**
     * Returns a new LinkedHashMap ordered by count, highest first; the input is not changed. Keys
     * with equal counts keep the iteration order of the input map, which for a HashMap is
     * unspecified.
     */
    private Map<String, Long> sortByValue(Map<String, Long> unsortMap) {

        // 1. Convert Map to List of Map
        List<Map.Entry<String, Long>> list = new LinkedList<>(unsortMap.entrySet());

        // 2. Sort list by value, descending
        list.sort((o1, o2) -> (o2.getValue()).compareTo(o1.getValue()));

        // 3. Loop the sorted list and put it into a new insertion order Map
        return list.stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a,b)->a, LinkedHashMap::new));
    }

    /**
     * The map passed in is left as it is. Its groups other than "others" are sorted by size,
     * largest first, and "others" is appended last.
     */
    private static Map<String, List<SonarQubeHotspotsPerCategory>> sortBySonarQubeHotspotPerCategoriesCount(Map<String, List<SonarQubeHotspotsPerCategory>> issueBatchMap) {
        // Sorts by list size only; this comparator is reversed below to put the largest groups
        // first.
        Comparator<Map.Entry<String, List<SonarQubeHotspotsPerCategory>>> comparator = Comparator.comparingInt(entry -> entry.getValue().size());
        List<SonarQubeHotspotsPerCategory> othersList = issueBatchMap.get(OTHERS_CATEGORY_KEY);

        // Keys are unique, so the merge function never runs; LinkedHashMap keeps the sorted order.
        Map<String, List<SonarQubeHotspotsPerCategory>> result = issueBatchMap.entrySet().stream()
                .filter(entry -> !OTHERS_CATEGORY_KEY.equals(entry.getKey())).sorted(comparator.reversed()).collect(Collectors.toMap(
                Map.Entry::getKey,
                Map.Entry::getValue, (list1, list2) -> list2, LinkedHashMap::new));

        if (othersList != null) {
            result.put(OTHERS_CATEGORY_KEY, othersList);
        }

        return result;
    }


}
