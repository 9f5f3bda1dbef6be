package es.lornelio.managers;

import com.google.gson.Gson;

import es.lornelio.api.SearchQualityProfileResponse;
import es.lornelio.api.SearchRulesResponse;
import es.lornelio.api.SonarProfile;
import es.lornelio.api.SonarQubeCustomRequestParam;
import es.lornelio.api.SonarRule;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.ParamsUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Qualityprofiles;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.qualityprofiles.SearchRequest;

/**
 * Manage SonarQube quality profiles with compatible versions.
 */
public class SonarQubeQualityProfileManager {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeQualityProfileManager.class);

    private final WsClient wsClient;
    private static final String RULES_API_SERVICE_NAME = "rules";
    private static final String SEARCH_API_METHOD_NAME = "search";

    /**
     * Creates new instance of quality profile manager
     * 
     * @param wsClient
     *            SonarQube {@link WsClient} instance
     */
    public SonarQubeQualityProfileManager(WsClient wsClient) {
        this.wsClient = wsClient;
    }

    /**
     * Creates new instance of quality profile manager
     * 
     * @param url
     *            URL of SonarQube instance
     * @param token
     *            Personal Access Token or USER_TOKEN
     */
    public SonarQubeQualityProfileManager(String url, String token) {
        wsClient = WsClientFactories.getDefault().newClient(HttpConnector.newBuilder().url(url).token(token).build());
    }

    /**
     * Obtains the quality profile key for a specified name
     * 
     * @param wsClient
     *            SonarQube {@link WsClient} instance
     * @param qualityProfileName
     *            Quality profile name to search
     * @param language
     *            Language to search
     * @param organization
     *            (optional) Organization
     * @return Quality profile key as String
     * @throws SonarQubeException
     *             if error occurs getting quality profile
     */
    protected static String getQualityProfileKey(WsClient wsClient, String qualityProfileName, String language, String organization) throws SonarQubeException {
        return new SonarQubeQualityProfileManager(wsClient).getQualityProfileKey(qualityProfileName, language, organization);
    }

    /**
     * Obtains the quality profile key for a specified name
     * 
     * @param wsClient
     *            SonarQube {@link WsClient} instance
     * @param qualityProfileName
     *            Quality profile name to search
     * @param language
     *            Language to search
     * @return Quality profile key as String
     * @throws SonarQubeException
     *             if error occurs getting quality profile
     */
    protected static String getQualityProfileKey(WsClient wsClient, String qualityProfileName, String language) throws SonarQubeException {
        // An empty organization is passed, and the SonarQube path does not use it.
        return new SonarQubeQualityProfileManager(wsClient).getQualityProfileKey(qualityProfileName, language, "");
    }

    /**
     * Obtains the quality profile key for a specified name
     * 
     * @param qualityProfileName
     *            Quality profile name to search
     * @param language
     *            Language to search
     * @return Quality profile key as String
     * @throws SonarQubeException
     *             if error occurs getting quality profile
     */
    public String getQualityProfileKey(String qualityProfileName, String language) throws SonarQubeException {
        return getQualityProfileKey(qualityProfileName, language, "");
    }

    /**
     * Obtains the quality profile key for a specified name
     * 
     * @param qualityProfileName
     *            Quality profile name to search
     * @param language
     *            Language to search
     * @param organization
     *            (optional) Organization
     * @return Quality profile key as String
     * @throws SonarQubeException
     *             if error occurs getting quality profile
     */
    public String getQualityProfileKey(String qualityProfileName, String language, String organization) throws SonarQubeException {
        // Returns an empty string when the name is empty, when no profile matches, or when more
        // than one profile matches. Only exactly one match yields a key. An HttpException is
        // translated through ExceptionUtils; any other error becomes a SonarQubeException that
        // keeps only the message.
        try {
            String qualityProfileKey = "";

            // If quality profile name is empty don't make request to SonarQube
            // and return an empty value
            if (!ParamsUtils.hasValue(qualityProfileName)) {

                return qualityProfileKey;
            }

            LOGGER.debug("Contacting SonarQube to get qualityProfileKey from Quality profile name: {}", qualityProfileName);

            // Check if is Sonar Cloud instance
            if (SonarQubeURLManager.isSonarCloud(wsClient.wsConnector().baseUrl())) {

                // Get quality profile using a custom request
                qualityProfileKey = processSonarCloudQualityProfile(qualityProfileName, language, organization);

            } else {

                // Get quality profile using existing WsClient
                SearchRequest searchRequest = new SearchRequest();
                searchRequest.setQualityProfile(qualityProfileName);
                // Without a language, a name shared across languages matches several profiles, and
                // the branch below then returns an empty key.
                if (ParamsUtils.hasValue(language)) {
                    searchRequest.setLanguage(language);
                }

                Qualityprofiles.SearchWsResponse response = wsClient.qualityprofiles().search(searchRequest);

                if ((response != null) && (response.getProfilesList().size() == 1)) {

                    LOGGER.debug("Getting quality profile key");

                    qualityProfileKey = response.getProfiles(0).getKey();
                } else if ((response != null) && (response.getProfilesList().size() > 1)) {

                    LOGGER.debug("Error getting qualityProfileKey, obtained multiples Quality profiles, please configure language param ");
                }
            }

            return qualityProfileKey;

        } catch (HttpException e) {

            LOGGER.debug(String.format("Error getting qualityProfileKey from Quality profile name (%s) ", qualityProfileName));

            throw ExceptionUtils.getSonarQubeException(e);

        } catch (Exception e) {

            LOGGER.debug(String.format("Error getting qualityProfileKey from Quality profile name (%s) ", qualityProfileName));

            throw new SonarQubeException(String.format("Error getting qualityProfileKey, error -> %s", e.getMessage()));
        }
    }

    public Map<String, List<SonarRule>> getAllSonarRulesByQualityProfilesKeyForSonarQube() throws SonarQubeException {

        return getAllSonarRulesByQualityProfiles(null, false);
    }

    public Map<String, List<SonarRule>> getAllSonarRulesByQualityProfilesNameForSonarQube() throws SonarQubeException {

        return getAllSonarRulesByQualityProfiles(null, true);
    }

    public Map<String, List<SonarRule>> getAllSonarRulesByQualityProfilesKeyForSonarCloud(String organization) throws SonarQubeException {

        return getAllSonarRulesByQualityProfiles(organization, false);
    }

    public Map<String, List<SonarRule>> getAllSonarRulesByQualityProfilesNameForSonarCloud(String organization) throws SonarQubeException {

        return getAllSonarRulesByQualityProfiles(organization, true);
    }

    /**
     * Groups each active rule under its quality profile, keyed by profile name when qprofileName
     * is true and by profile key when it is false. The first rules page is read synchronously; the
     * remaining pages are fetched in parallel. Any failure is rethrown as SonarQubeException.
     */
    protected Map<String, List<SonarRule>> getAllSonarRulesByQualityProfiles(String organization, boolean qprofileName) throws SonarQubeException {
        try {
            LOGGER.debug("Retrieving quality profiles of instance...");

            Instant start = Instant.now();

            // Profiles are fetched with no filters. Any rule activation whose profile key is not
            // in this result is dropped later in processRules.
            List<Qualityprofiles.SearchWsResponse.QualityProfile> qualityProfiles = wsClient.qualityprofiles().search(new SearchRequest()).getProfilesList();
            // Collectors.toMap throws IllegalStateException on duplicate keys. That exception is
            // wrapped by the generic catch below, so a server returning the same profile key twice
            // fails the whole call.
            Map<String, String> qualityProfileIdNameMap = qualityProfiles.stream()
                    .collect(Collectors.toMap(Qualityprofiles.SearchWsResponse.QualityProfile::getKey, Qualityprofiles.SearchWsResponse.QualityProfile::getName));

            long duration = Duration.between(start, Instant.now()).toMillis();

            LOGGER.debug("Quality profiles obtained in {} s. Total: {}", duration / 1000.0, qualityProfiles.size());

            // Prepare default params
            SonarQubeCustomRequestParam pageSizeParam = new SonarQubeCustomRequestParam();
            // Every rules/search call uses page size 500 and asks only for the actives facet. The
            // organization parameter is added only when one is given, which is the SonarCloud
            // case.
            pageSizeParam.setParamKey("ps");
            pageSizeParam.setParamValue("500");
            SonarQubeCustomRequestParam activeFilterParam = new SonarQubeCustomRequestParam();
            activeFilterParam.setParamKey("f");
            activeFilterParam.setParamValue("actives");

            List<SonarQubeCustomRequestParam> wsClientCallRequestParams = new ArrayList<>(Arrays.asList(pageSizeParam, activeFilterParam));

            if (ParamsUtils.hasValue(organization)) {
                wsClientCallRequestParams.add(ParamsUtils.getOrganizationParam(organization));
            }

            LOGGER.debug("Retrieving the first page of rules...");

            SonarQubeCustomRequestManager customRequestManager = SonarQubeManagerFactory.createSonarQubeCustomRequestManager(wsClient);

            SearchRulesResponse firstRuleResponse = customRequestManager.callCustomGetMethodWithSpecificResponseType(RULES_API_SERVICE_NAME, SEARCH_API_METHOD_NAME, wsClientCallRequestParams,
                    SearchRulesResponse.class);

            LOGGER.debug("First page of rules retrieved.");

            // The actives map from the first page is copied into a new map whose lists are mutable
            // ArrayLists. Only this first page's map gets copied; later pages pass their actives
            // straight to processRules.
            Map<String, List<SonarProfile>> activeRules = firstRuleResponse.getActives().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> new ArrayList<>(e.getValue())));

            // A concurrent map is needed because processRules runs from several worker threads at
            // once. The per-key lists are synchronized lists, so adds from different pages can
            // interleave safely, but the order of rules inside each list is not deterministic.
            ConcurrentHashMap<String, List<SonarRule>> rulesByQualityProfiles = new ConcurrentHashMap<>();
            processRules(rulesByQualityProfiles, firstRuleResponse.getRules(), activeRules, qualityProfileIdNameMap, qprofileName);

            // Page count is the total divided by the page size the server reports, rounded up. For
            // example, a total of 1200 with ps 500 gives ceil(2.4) = 3 pages, and a total of 1000
            // gives exactly 2. A total of 0 gives 0 pages, so only the first response is used. If
            // ps came back as 0, the double division would be infinite or NaN, and the int cast
            // would not give a usable page count.
            int totalPages = (int) Math.ceil((double) firstRuleResponse.getTotal() / firstRuleResponse.getPs());

            LOGGER.debug("Total rule pages: {}", totalPages);

            if (totalPages > 1) {

                // Pool size is the number of remaining pages, capped at the processor count. For
                // example, 3 pages on an 8-core machine gives 2 threads. The guard above keeps
                // this at least 1, which newFixedThreadPool requires.
                ExecutorService executor = Executors.newFixedThreadPool(Math.min(totalPages - 1, Runtime.getRuntime().availableProcessors()));

                List<Future<?>> futures = new ArrayList<>();

                // Remaining pages are requested in parallel
                for (int i = 2; i <= totalPages; i++) {

                    final int page = i;
                    Future<?> future = executor.submit(() -> {
                        SonarQubeCustomRequestParam paginationParam = new SonarQubeCustomRequestParam();
                        paginationParam.setParamKey("p");
                        paginationParam.setParamValue(String.valueOf(page));
                        // Each task copies the shared base list before adding its page number, so
                        // concurrent tasks never change one another's parameters.
                        List<SonarQubeCustomRequestParam> params = new ArrayList<>(wsClientCallRequestParams);
                        params.add(paginationParam);

                        SearchRulesResponse rulesResponse = customRequestManager.callCustomGetMethodWithSpecificResponseType(RULES_API_SERVICE_NAME, SEARCH_API_METHOD_NAME, params,
                                SearchRulesResponse.class);

                        processRules(rulesByQualityProfiles, rulesResponse.getRules(), rulesResponse.getActives(), qualityProfileIdNameMap, qprofileName);
                    });
                    futures.add(future);
                }

                // Each get waits for its page and rethrows a worker failure as ExecutionException.
                // The first failed page aborts the whole method, and the pool is shut down either
                // way.
                try {
                    for (Future<?> future : futures) {

                        future.get();
                    }
                } finally {
                    executor.shutdown();
                }
            }

            return rulesByQualityProfiles;

        } catch (InterruptedException | ExecutionException e) {

            // The interrupt flag is restored only for InterruptedException, so a plain page
            // failure leaves the calling thread as it was.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }

            throw new SonarQubeException("An error occurred getting all Sonar rules by Quality Profiles", e);

        } catch (Exception e) {

            throw new SonarQubeException("An error occurred getting all Sonar rules by Quality Profiles", e);
        }
    }

    /**
     * Adds each rule once per profile where it is active, skipping profiles that are not in
     * qualityProfileIdNameMap. A rule with no entry in activeProfilesByRule is left out entirely.
     */
    private void processRules(ConcurrentMap<String, List<SonarRule>> rulesByQualityProfiles, List<SonarRule> rules, Map<String, List<SonarProfile>> activeProfilesByRule,
            Map<String, String> qualityProfileIdNameMap, boolean qprofileName) {

        rules.forEach(rule -> {

            List<SonarProfile> profiles = activeProfilesByRule.get(rule.getKey());

            if (profiles != null) {

                profiles.forEach(profile -> {

                    String qualityProfileName = qualityProfileIdNameMap.get(profile.getQProfile());

                    if (qualityProfileName != null) {
                        // Each profile gets its own copy of the rule, holding that profile's
                        // params and severity.
                        SonarRule profileRule = new Gson().fromJson(new Gson().toJson(rule), SonarRule.class);
                        profileRule.getParams().addAll(profile.getParams());
                        profileRule.setSeverity(profile.getSeverity());

                        // When keyed by name, two profiles with the same name (for example, one
                        // per language) are merged into a single list.
                        if (qprofileName) {
                            rulesByQualityProfiles //
                                    .computeIfAbsent(qualityProfileName, k -> Collections.synchronizedList(new ArrayList<>())) //
                                    .add(profileRule);
                        } else {
                            rulesByQualityProfiles //
                                    .computeIfAbsent(profile.getQProfile(), k -> Collections.synchronizedList(new ArrayList<>())) //
                                    .add(profileRule);
                        }
                    }
                });
            }
        });
    }

    /**
     * SonarCloud version of the key lookup. The organization parameter is always added, even when
     * organization is empty. The single-match rule is the same as for SonarQube.
     */
    private String processSonarCloudQualityProfile(String qualityProfileName, String language, String organization) {

        String qualityProfileKey = "";

        List<SonarQubeCustomRequestParam> params = new ArrayList<>();

        SonarQubeCustomRequestParam qualityProfileParam = new SonarQubeCustomRequestParam();
        qualityProfileParam.setParamKey("qualityProfile");
        qualityProfileParam.setParamValue(qualityProfileName);
        params.add(qualityProfileParam);

        params.add(ParamsUtils.getOrganizationParam(organization));

        if (ParamsUtils.hasValue(language)) {
            SonarQubeCustomRequestParam languageParam = new SonarQubeCustomRequestParam();
            languageParam.setParamKey("language");
            languageParam.setParamValue(language);
            params.add(languageParam);
        }

        SearchQualityProfileResponse response = SonarQubeCustomRequestManager.callCustomGetMethodWithSpecificResponseType(wsClient, "qualityprofiles", "search", params,
                SearchQualityProfileResponse.class);

        if ((response != null) && (response.getProfiles().size() == 1)) {

            LOGGER.debug("Getting quality profile key");

            qualityProfileKey = response.getProfiles().get(0).getKey();

        } else if ((response != null) && (response.getProfiles().size() > 1)) {

            LOGGER.debug("Error getting qualityProfileKey, obtained multiples Quality profiles, please configure language param ");
        }

        return qualityProfileKey;
    }
}
