/*
 * Reads project, portfolio and application data from a SonarQube server through the sonarqube-ws
 * client and maps it into SonarQubeProject objects. Each instance holds one WsClient and a user
 * locale. The protected static helpers build a short-lived instance around a given client and
 * forward to the matching instance method. Project searches read a first page of up to 500
 * results, then request pages 2 up to the page count derived from the reported total; full project
 * records add measures, version, quality gate status, branches and main branch through further
 * calls per project. getSonarQubeProjectWithBasicInfo first resolves a component's qualifier and
 * then builds a project, a portfolio or an application.
 */
package es.lornelio.managers;

import com.google.gson.Gson;

import es.lornelio.api.SonarQubeAppResponse;
import es.lornelio.api.SonarQubeApplication;
import es.lornelio.api.SonarQubeApplicationQualityGate;
import es.lornelio.api.SonarQubeApplicationShowResponse;
import es.lornelio.api.SonarQubePortfolio;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeQualifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.Components.Component;
import org.sonarqube.ws.Components.ShowWsResponse;
import org.sonarqube.ws.Components.TreeWsResponse;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.ProjectBranches.Branch;
import org.sonarqube.ws.Qualitygates.GetByProjectResponse;
import org.sonarqube.ws.Qualitygates.ProjectStatusResponse;
import org.sonarqube.ws.Qualitygates.ProjectStatusResponse.Status;
import org.sonarqube.ws.Qualitygates.QualityGate;
import org.sonarqube.ws.client.GetRequest;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.WsResponse;
import org.sonarqube.ws.client.components.AppRequest;
import org.sonarqube.ws.client.components.SearchProjectsRequest;
import org.sonarqube.ws.client.components.ShowRequest;
import org.sonarqube.ws.client.components.TreeRequest;
import org.sonarqube.ws.client.projectbranches.ListRequest;
import org.sonarqube.ws.client.qualitygates.GetByProjectRequest;
import org.sonarqube.ws.client.qualitygates.ProjectStatusRequest;

/**
 * SonarQube project manager. It manage sonarqube project information.
 * 
 * Options to get projects 
 * 
 * <ul>
 * <li>{@link #getProjectInformation(String, List)}</li>
 * <li>{@link #getProjectInformation(List, List)}</li>
 * <li>{@link #getBasicProjectInformation(String)}</li>
 * <li>{@link #getBasicProjectInformation(List)}</li>
 * <li>{@link #getPortfolioResourcesId(String)}</li>
 * </ul>
 * 
 * Options to get uuid from project key
 * 
 * <ul>
 * <li>{@link #getUuids(List)}</li>
 * </ul>
 * 
 * Options to get project branches 
 * 
 * <ul>
 * <li>{@link #getProjectBranches(String)}</li>
 * <li>{@link #getProjectMainBranch(List)}</li>
 * <li>{@link #getProjectMainBranch(WsClient, List, Locale)}</li>
 * </ul>
 * 
 * Others:
 * <ul>
 * <li>{@link #getProjectStatusResponse(String)}</li>
 * <li>{@link #getProjectStatusResponse(String, String)}</li>
 * <li>{@link #getProjectVersion(String)}</li>
 * <li>{@link #getProjectVersion(String, String)}</li>
 * <li>{@link #getProjectAnalysisDate(String)}</li>
 * <li>{@link #getProjectAnalysisDate(String, String)}</li>
 * <li>{@link #getSonarQubeProjectWithBasicInfo(String, String)}</li>
 * </ul>
 */
public class SonarQubeProjectManager {
    
    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeProjectManager.class);
    
    /**
     * Field name sent in a search request's f list so that the returned components carry their
     * analysis date, which generateSonarQubeProjectWithBasicInfo then reads.
     */
    private static final String ANALISYS_DATE = "analysisDate";
    public static final String TOTAL_PROJECTS_FOUND_LOG_MESSAGE = "Total projects found: {}";
    /**
     * Kept as a string because the request setters take strings; the paging math parses it back,
     * so with 1200 projects found the code computes ceil(1200 / 500) = 3 pages.
     */
    public static final String PAGE_SIZE_PARAM = "500";
    public static final String PAGE_SIZE_LOG_MESSAGE = "Page size:            {}";
    public static final String TOTAL_PAGES_LOG_MESSAGE = "Total pages:          {}";
    public static final String REQUESTING_PAGE_LOG_MESSAGE = "Requesting page {} of {}";
    /**
     * Format for the text search filter; for key "shop" it yields query=shop. Because the search
     * can return components other than the exact key, callers compare keys afterwards.
     */
    public static final String SEARCH_PROJECTS_FILTER = "query=%s";
    /** Web service client **/
    private final WsClient wsClient;
    /** User Locale **/
    private final Locale userLocale;
    
    /**
     * SonarQube project manager constructor
     * 
     * @param wsClient  Web service client
     * @param userLocale User locale
     */
    public SonarQubeProjectManager(final WsClient wsClient, final Locale userLocale) {
        // The connector and locale are stored as given, and every later call in this instance goes
        // through this client.
        super();
        this.wsClient = wsClient;
        this.userLocale = userLocale;
    }
    
    /**
     * SonarQube project manager constructor
     * 
     * @param url SonarQube server url
     * @param token SonarQube token
     * @param userLocale User locale
     */
    public SonarQubeProjectManager(final String url, final String token, final Locale userLocale) {
        // Builds a dedicated client from the server URL and token; every request this manager
        // sends uses this connector's base URL and authentication.
        wsClient = WsClientFactories.getDefault().newClient(HttpConnector.newBuilder()
                .url(url)
                .token(token)
                .build());
        // Within this class the locale is used only when measures are fetched in
        // getSonarQubeProject.
        this.userLocale = userLocale;
    }
 
    /**
     * Get project information
     * 
     * @param wsClient      Web service client
     * @param projectKeys   Project keys
     * @param metricKeys    Metric keys
     * @param userLocale    User locale
     * 
     * @return
     *          Project information <code>List<{@link SonarQubeProject}></code>
     * 
     * @throws SonarQubeException
     *          on error
     */
    protected static List<SonarQubeProject> getProjectInformation(final WsClient wsClient, final List<String> projectKeys, final List<String> metricKeys, final Locale userLocale) throws SonarQubeException {
        // Each static helper builds a short-lived manager around the caller's client and locale
        // and forwards the call, so no state is kept between calls.
        return new SonarQubeProjectManager(wsClient, userLocale).getProjectInformation(projectKeys, metricKeys);
    }
    
    /**
     * Get project information
     * 
     * @param wsClient      Web service client
     * @param projectKey    Project key
     * @param metricKeys    Metric keys
     * @param userLocale    User locale
     * 
     * @return
     *           Project information <code>{@link SonarQubeProject}</code>
     * 
     * @throws SonarQubeException
     *          on error
     */
    protected static SonarQubeProject getProjectInformation(final WsClient wsClient, final String projectKey, final List<String> metricKeys, final Locale userLocale) throws SonarQubeException {
        return new SonarQubeProjectManager(wsClient, userLocale).getProjectInformation(projectKey, metricKeys);
    }
    
    /**
     * Get basic project information
     * 
     * @param wsClient Web service client
     * @param projectKey Project key
     * @param userLocale User locale
     * 
     * @return
     *          <code>{@link SonarQubeProject}</code>
     * @throws SonarQubeException
     *          on error
     */
    protected static SonarQubeProject getBasicProjectInformation(final WsClient wsClient, final String projectKey, final Locale userLocale) throws SonarQubeException {
        return new SonarQubeProjectManager(wsClient, userLocale).getBasicProjectInformation(projectKey);
    }
    
    /**
     * Get basic project information
     * 
     * @param wsClient      Web service client
     * @param projectKeys   Project keys
     * @param userLocale    User locale
     * 
     * @return
     *          Basic project information <code>List<{@link SonarQubeProject}></code>
     * 
     * @throws SonarQubeException
     *          on error
     */
    protected static List<SonarQubeProject> getBasicProjectInformation(final WsClient wsClient, final List<String> projectKeys, final Locale userLocale) throws SonarQubeException {
        return new SonarQubeProjectManager(wsClient, userLocale).getBasicProjectInformation(projectKeys);
    }
    
    /**
     * Get portfolio resources id
     * 
     * @param wsClient      Web service client
     * @param portfolioKey  Portfolio key
     * @param userLocale    User locale
     * 
     * @return
     *          Portfolio resources id <code>List<String> </code>
     * 
     */
    protected static List<String> getPortfolioResourcesId(final WsClient wsClient, final String portfolioKey, final Locale userLocale) {
        // Unlike the other helpers this declares no checked exception, because the instance method
        // catches every failure and returns a NOT_FOUND marker list instead.
        return new SonarQubeProjectManager(wsClient, userLocale).getPortfolioResourcesId(portfolioKey);
    }
    
    /**
     * Get project (resourceId) uuids
     * 
     * @param wsClient      Web service client
     * @param resourceIds   Resource ids
     * @param userLocale    User locale
     * 
     * @return
     *          Project uuids <code>List<String></code>
     * 
     * @throws SonarQubeException
     *          on error
     *          
     */
    protected static List<String> getUuids(final WsClient wsClient, final List<String> resourceIds, final Locale userLocale) throws SonarQubeException {
        return new SonarQubeProjectManager(wsClient, userLocale).getUuids(resourceIds);
    }
    
    /**
     * Get project branches for a project key
     * 
     * @param wsClient      Web service client
     * @param projectKey    Project key
     * @param userLocale    User locale
     * 
     * @return
     *          branches
     * 
     * @throws SonarQubeException
     *          on error
     */
    protected static List<Branch> getProjectBranches(final WsClient wsClient, final String projectKey, final Locale userLocale) throws SonarQubeException {
        return new SonarQubeProjectManager(wsClient, userLocale).getProjectBranches(projectKey);
    }
    
    /**
     * Get main project branch from branch list
     * @param wsClient  Web service client
     * @param branchList Branch list
     * @param userLocale User locale
     * 
     * @return
     *          Main branch
     * 
     * @throws SonarQubeException
     *          on error
     */
    protected static Branch getProjectMainBranch(final WsClient wsClient, final List<Branch> branchList, final Locale userLocale) throws SonarQubeException {
        return new SonarQubeProjectManager(wsClient, userLocale).getProjectMainBranch(branchList);
    }
    
    /**
     * Get project information by project key
     * 
     * @param projectKey project key
     * 
     * @return
     *       project information <code>{@link SonarQubeProject}</code>
     *       
     * @throws SonarQubeException
     *          on error
     */
    public SonarQubeProject getProjectInformation(final String projectKey, final List<String> metricKeys) throws SonarQubeException {
        // Runs the list lookup with a single key and returns the first result whose key equals the
        // request; when nothing matches, the loop ends and a SonarQubeException is thrown rather
        // than null returned.
        for (SonarQubeProject sonarQubeProject : getProjectInformation(Collections.singletonList(projectKey), metricKeys)) {
            if (projectKey.equals(sonarQubeProject.getKey())) {
                return sonarQubeProject;
            }
        }
        throw new SonarQubeException(String.format("Error getting basic information. Project %s not found!", projectKey));
    }
    
    /**
     * Get projects information
     * 
     * @param projectKeys   Project keys
     * @param metricKeys    Metric keys
     * 
     * @return
     *        <code>List<{@link SonarQubeProject}></code>
     * 
     * @throws SonarQubeException
     *          on error
     */
    public List<SonarQubeProject> getProjectInformation(final List<String> projectKeys, final List<String> metricKeys) throws SonarQubeException {
        // Filled only when the whole search succeeds; any failure throws, so a caller never gets a
        // partial list from this method.
        final List<SonarQubeProject> projectData = new ArrayList<>();
        
        try {
            SearchProjectsRequest request = new SearchProjectsRequest();
            // Requesting the analysisDate field puts it into each returned component, which
            // becomes the project's lastAnalysis value.
            request.setF(Collections.singletonList(ANALISYS_DATE));
            request.setPs(PAGE_SIZE_PARAM);
            LOGGER.debug("Getting info from projects ({})", projectKeys);
            // A single request object is shared across all keys; getProjectList resets its page
            // and filter for each key before using it.
            projectData.addAll(getProjectList(projectKeys, metricKeys, request));
        } catch (HttpException httpException) {
            // HttpException is converted by ExceptionUtils; every other exception, including a
            // SonarQubeException raised by the per-project calls, is wrapped again here with the
            // key list in the message and the original as cause.
            throw ExceptionUtils.getSonarQubeException(httpException);
        } catch (Exception e) {
            throw new SonarQubeException(String.format("Error getting projects (%s) info: %s", projectKeys, e.getMessage()), e);
        }
        
        return projectData; 
    }
    
    /**
     * Get projects as a <code>List<{@link SonarQubeProject}></code>
     * 
     * @param projectKeys projectKeys
     * @param metricKeys metric keys
     * @param request search request
     * 
     * @return <code>List<{@link SonarQubeProject}></code>
     * 
     * @throws SonarQubeException
     *          on error
     */
    private List<SonarQubeProject> getProjectList(final List<String> projectKeys, final List<String> metricKeys, final SearchProjectsRequest request) throws SonarQubeException {
        // Results for all keys collect here in input key order, with first-page matches for a key
        // placed before its paged matches.
        final List<SonarQubeProject> projects = new ArrayList<>();
        
        for (String projectKey : projectKeys) {
            // The shared request starts again at the first page, whatever page the previous key's
            // paging left on it.
            request.setP("1");
            // Sets the text filter for this key, so key "shop" gives query=shop on the shared
            // request.
            request.setFilter(String.format(SEARCH_PROJECTS_FILTER, projectKey));
            // One search per key; each matching component then costs several further server calls
            // in getSonarQubeProject.
            Components.SearchProjectsWsResponse response = wsClient.components().searchProjects(request);
            for (Component projectComponent : response.getComponentsList()) {

                // Protobuf string getters return an empty string rather than null for an unset
                // field, so an empty component key falls back to the requested key.
                final String key = projectComponent.getKey().isEmpty() ? projectKey : projectComponent.getKey();

                // The text query can return components other than the requested one; only an exact
                // key match becomes a project.
                if (projectKey.equals(key)) {
                    projects.add(getSonarQubeProject(projectComponent, key, metricKeys));
                }
            }
            
            // When the reported total fits on one page, getPagingProjects sends no further
            // request; for example a total of 300 gives one page and its loop starting at page 2
            // does not run.
            if (response.hasPaging()) {
                // Paged results get the same key check as the first page.
                List<SonarQubeProject> pagedProjects = getPagingProjects(request, metricKeys, response);
                pagedProjects.removeIf(pagedProject -> !projectKey.equals(pagedProject.getKey()));
                projects.addAll(pagedProjects);
            }
        }
        
        // An empty list is returned when no key matched or the key list was empty.
        return projects;
    }
    
    /**
     * Get SonarQube project
     * @param project project
     * @param key key
     * @param metricKeys metric keys
     * 
     * @return <code>{@link SonarQubeProject}</code>
     * 
     * @throws SonarQubeException
     *          on error
     */
    private SonarQubeProject getSonarQubeProject(final Component project, final String key, final List<String> metricKeys) throws SonarQubeException {
        // Starts from the key, name and analysis date of the search component, then fills in the
        // rest with separate server calls: URL, measures, version, quality gate status and
        // branches.
        final SonarQubeProject projectData = generateSonarQubeProjectWithBasicInfo(key, project);
        // The URL depends on the connector's base URL and on the server version reported by
        // SonarQubeServerManager, which is requested again for every project built here.
        projectData.setUrl(SonarQubeURLManager.getProjectUrl(wsClient.wsConnector().baseUrl(), key,
                SonarQubeServerManager.getSonarQubeVersion(wsClient)));
        // Replaces the uuid that generateSonarQubeProjectWithBasicInfo took from the component key
        // with the resolved key.
        projectData.setUuid(key);
        // Measures are fetched with this manager's user locale; whether the list comes back empty
        // decides below whether the quality gate status is NONE.
        projectData.setSonarQubeMeasureList(SonarQubeMeasureManager.getMeasures(wsClient, key, metricKeys, userLocale));
        projectData.setTagList(project.getTags());
        // No branch is passed, so the version comes from a show call on the project's default
        // branch.
        projectData.setVersion(getProjectVersion(key));

        final ProjectStatusResponse projectStatusResponse = getProjectStatusResponse(key);

        if (projectData.getSonarQubeMeasureList().isEmpty()) {
            // With no measures the quality gate status is set to NONE rather than
            // taken from the project status response, which is still requested above for every
            // project.
            projectData.setQualityGate(ProjectStatusResponse.ProjectStatus
                    .newBuilder().setStatus(Status.NONE).build());
        } else {
            projectData.setQualityGate(projectStatusResponse.getProjectStatus());
        }

        // The branch list is read before the main branch is chosen from it; getProjectMainBranch
        // throws when no branch is flagged main, and that exception ends the whole search call.
        final List<Branch> projectBranches = getProjectBranches(key);
        projectData.setSonarQubeBranchList(projectBranches);
        projectData.setMainBranch(getProjectMainBranch(projectBranches));
        return projectData;
    }
    
    /**
     * Get basic project information
     * 
     * @param projectKey project key
     * 
     * @return 	Basic project information
     *          <code>{@link SonarQubeProject}</code>
     * 
     * @throws SonarQubeException
     *          on error
     */
    public SonarQubeProject getBasicProjectInformation(final String projectKey) throws SonarQubeException {
        // Same single-key pattern as getProjectInformation(String, List): search with a
        // one-element list, return the exact key match, otherwise throw.
        for (SonarQubeProject sonarQubeProject : getBasicProjectInformation(
                Collections.singletonList(projectKey))) {
            if (projectKey.equals(sonarQubeProject.getKey())) {
                return sonarQubeProject;
            }
        }
        throw new SonarQubeException(String.format("Error getting basic information. Project %s not found!", projectKey));
    }
    
    /**
     * Get basic project information
     * 
     * @param projectKeys project keys
     * 
     * @return Basic project information
     *         <code>List<{@link SonarQubeProject}></code>
     * 
     * @throws SonarQubeException
     *          on error
     */
    public List<SonarQubeProject> getBasicProjectInformation(final List<String> projectKeys) throws SonarQubeException {
        final List<SonarQubeProject> projectData = new ArrayList<>();
        // Keys already turned into projects. It keeps a key from being added twice, whether it
        // appears again on a later page or is repeated in the input list; for example input [a, a]
        // yields one project.
        final List<String> processedProjects = new ArrayList<>();
        
        try {
            for (String projectKey : projectKeys) {
                LOGGER.debug("Getting basic project information from resource id -> {}", projectKey);
                // getSearchProjectsRequest builds a fresh request for each key and page, so no
                // page number or filter carries over between searches.
                final Components.SearchProjectsWsResponse searchProjectsWsResponse = wsClient
                        .components().searchProjects(
                        getSearchProjectsRequest(projectKey, 1));

                // A null response skips this key entirely, adding nothing for it.
                if (searchProjectsWsResponse != null) {
                    searchProjectsWsResponse
                            .getComponentsList()
                            .forEach(projectComponent ->
                            {
                                // An empty component key falls back to the requested key, as in
                                // getProjectList.
                                final String key = projectComponent.getKey().isEmpty() ? projectKey : projectComponent.getKey();
                                
                                // Only key, name, date and uuid from the search component are
                                // used; no measures, branches or quality gate calls are made here.
                                if (key.equals(projectKey) && !processedProjects.contains(key)) {
                                    final SonarQubeProject sonarQubeProject = generateSonarQubeProjectWithBasicInfo(key, projectComponent);
                                    projectData.add(sonarQubeProject);
                                    processedProjects.add(key);
                                }
                            });

                    // Check if we have paging
                    if (searchProjectsWsResponse.hasPaging()) {
                        // The page count comes from the reported total; for example 1001 gives
                        // ceil(1001 / 500) = 3, so pages 2 and 3 are requested next, while 500 or
                        // fewer requests nothing more.
                        Integer total = searchProjectsWsResponse.getPaging().getTotal();
                        LOGGER.debug(TOTAL_PROJECTS_FOUND_LOG_MESSAGE, total);
                        LOGGER.debug(PAGE_SIZE_LOG_MESSAGE, PAGE_SIZE_PARAM);
                        // Casting total to double avoids integer division: 1001 / 500 becomes
                        // 2.002 and ceil lifts it to 3.
                        double totalPages = Math.ceil((double) total / Integer.parseInt(PAGE_SIZE_PARAM));
                        LOGGER.debug(TOTAL_PAGES_LOG_MESSAGE, totalPages);
                        for (int i = 2; i <= totalPages; i++) {

                            // Later pages go through the same key check and share
                            // processedProjects, so a key already found on page one is not added
                            // again.
                            Components.SearchProjectsWsResponse wsResponse = wsClient
                                    .components().searchProjects(
                                            getSearchProjectsRequest(projectKey, i));
                            if (wsResponse != null) {
                                wsResponse.getComponentsList().forEach(
                                    projectComponent ->
                                    {
                                        final String key = projectComponent.getKey().isEmpty() ? projectKey : projectComponent.getKey();
                                        
                                        if (key.equals(projectKey) && !processedProjects.contains(key)) {
                                            final SonarQubeProject sonarQubeProject = generateSonarQubeProjectWithBasicInfo(key, projectComponent);
                                            projectData.add(sonarQubeProject);
                                            processedProjects.add(key);
                                        }
                                    });
                            }
                        }
                    }
                }
            }
        }  catch (HttpException httpException) {
            // HTTP failures are converted by ExceptionUtils; other exceptions are wrapped with the
            // key list in the message and the original as cause.
            throw ExceptionUtils.getSonarQubeException(httpException);
        } catch (Exception e) {
            throw new SonarQubeException(String.format("Error getting basic project info (%s) info: %s", projectKeys, e.getMessage()), e);
        }

        return projectData;
    }

    /**
     * Builds a new search request for one key and one page, with the analysisDate field, page size
     * 500 and the query filter; callers pass page 1 first, then 2 and up.
     */
    private SearchProjectsRequest getSearchProjectsRequest(final String resourceId, final int page) {
        final SearchProjectsRequest request = new SearchProjectsRequest();
        request.setFilter(String.format(SEARCH_PROJECTS_FILTER, resourceId));
        request.setF(Collections.singletonList(ANALISYS_DATE));
        request.setPs(PAGE_SIZE_PARAM);
        request.setP(Integer.toString(page));
        return request;
    }

    /**
     * Get project uuids
     * 
     * @param projectKeys Project keys
     * 
     * @return 	Project uuids
     *          <code>List<String></code>
     * 
     * @throws SonarQubeException
     *          on error
     */
    public List<String> getUuids(final List<String> projectKeys) throws SonarQubeException {
        // UUIDs are added in input key order, one per key.
        final List<String> returnList = new ArrayList<>();
        try {
            LOGGER.debug("Getting project ({}) uuids...", projectKeys);
            // forEach takes a Consumer, so anything thrown inside this lambda is unchecked; the
            // first failing key leaves the loop and reaches the catch blocks, and no partial list
            // is returned.
            projectKeys.forEach(projectKey -> {
                final AppRequest appRequest =  new AppRequest();
                appRequest.setComponent(projectKey);
                // The components app call returns raw JSON text, which Gson maps into
                // SonarQubeAppResponse so the uuid can be read.
                String response = wsClient.components().app(appRequest);
                final Gson gson = new Gson();
                SonarQubeAppResponse appResponse = gson.fromJson(response, SonarQubeAppResponse.class);
                LOGGER.debug("Project ({}) uuid received: {}", projectKey, appResponse.getUuid());
                returnList.add(appResponse.getUuid());
            });
        } catch (HttpException httpException) {
            throw ExceptionUtils.getSonarQubeException(httpException);
        } catch (Exception e) {
            // Other failures keep only their message here; the original exception is not passed on
            // as cause.
            throw new SonarQubeException(String.format("Error getting project (%s) uuids: %s", projectKeys, e.getMessage()));
        }
        
        return returnList;
	}

    /**
     * Get portfolio resources id
     * 
     * @param portfolioKey Portfolio key
     * 
     * @return 	Portfolio resources id
     *          <code>List<String> </code>
     * 
     */
    public List<String> getPortfolioResourcesId(final String portfolioKey) {        
        // Failures are not thrown: any exception is logged at debug level and a one-element list
        // holding NOT_FOUND is returned, so a caller sees that marker instead of an exception.
        LOGGER.debug("Getting portfolio resources from : {}", portfolioKey);
        final List<String> resourceIds = new ArrayList<>();
        try {
            final TreeRequest treeRequest = new TreeRequest();
            treeRequest.setComponent(portfolioKey);
            treeRequest.setPs(PAGE_SIZE_PARAM);
            // Limits the tree to components with qualifier TRK, the code getSonarQubeQualifier
            // maps to a project.
            treeRequest.setQualifiers(Collections.singletonList("TRK"));
            
            final TreeWsResponse treeWsResponse = wsClient.components().tree(treeRequest);
            
            // No components on the first page ends the lookup early with an empty immutable list
            // and no paging requests.
            if (treeWsResponse.getComponentsCount() == 0) {
                LOGGER.debug("No portfolio or portfolio with empty projects, returning empty list");
                return Collections.emptyList();
            }
            
            LOGGER.debug("Portfolio projects founded: {}", treeWsResponse.getComponentsCount());
            // Add projects
            treeWsResponse.getComponentsList().forEach(res -> 
            {
                // Only components with a non-empty reference key are kept, and that ref key is
                // what gets collected.
                if (!res.getRefKey().isEmpty()) {
                    LOGGER.debug("Project founded into portfolio with name: {}", res.getRefKey());
                    resourceIds.add(res.getRefKey());
                }
            });
            
            // Keys from pages 2 onward are appended after the first page's keys.
            resourceIds.addAll(getPagingPortfolioProjects(treeWsResponse, resourceIds, portfolioKey));
                       
        } catch (Exception e) {
            LOGGER.debug("Error getting portfolio resources id from ({}), error: {}. Returning list with value NOT_FOUND...", portfolioKey, e.getMessage());
            return Collections.singletonList("NOT_FOUND");
        }
        
        // Holds first-page keys followed by paged keys, in server order.
        return resourceIds;
    }
    
    /**
     * resourceIds holds the first page's keys and is only read here, to skip them; keys from later
     * pages come back in a separate list.
     */
    private List<String> getPagingPortfolioProjects(final TreeWsResponse treeWsResponse, final List<String> resourceIds, final String portfolioKey) {
        List<String> pagingResourceIds = new ArrayList<>();
        if (treeWsResponse.hasPaging()) {
            Integer total = treeWsResponse.getPaging().getTotal();
            LOGGER.debug(TOTAL_PROJECTS_FOUND_LOG_MESSAGE, total);
            LOGGER.debug(PAGE_SIZE_LOG_MESSAGE, PAGE_SIZE_PARAM);
            // For example a total of 750 gives ceil(750 / 500) = 2, so only page 2 is fetched; a
            // total of 500 or fewer fetches nothing.
            double totalPages = Math.ceil((double) total / Double.parseDouble(PAGE_SIZE_PARAM));
            LOGGER.debug(TOTAL_PAGES_LOG_MESSAGE, totalPages);
            for (int i = 2; i <= totalPages; i++) {
                LOGGER.debug(REQUESTING_PAGE_LOG_MESSAGE, i, totalPages);
                // Each page gets a fresh tree request with the same component, page size and TRK
                // qualifier, changing only the page number.
                final TreeRequest treeRequest = new TreeRequest();
                treeRequest.setComponent(portfolioKey);
                treeRequest.setPs(PAGE_SIZE_PARAM);
                treeRequest.setP(Integer.toString(i));
                treeRequest.setQualifiers(Collections.singletonList("TRK"));
                wsClient.components().tree(treeRequest).getComponentsList().forEach(res -> 
                {
                    // Skips keys already found on the first page and components whose ref key is
                    // empty.
                    if (!resourceIds.contains(res.getRefKey()) && !res.getRefKey().isEmpty()) {
                        LOGGER.debug("Project founded into portfolio with name: {}", res.getRefKey());
                        pagingResourceIds.add(res.getRefKey());
                    }
                });
            }
        }
        return pagingResourceIds;
    }
    
    /**
     * Builds a project from search-result data alone, without any server call; key and uuid come
     * from different sources, the passed key and the component's own key.
     */
    private SonarQubeProject generateSonarQubeProjectWithBasicInfo(final String projectKey, final Component projectComponent) {
        final SonarQubeProject sonarQubeProject = new SonarQubeProject();
        // An empty analysis date stays empty; otherwise only its first ten characters are kept.
        final String analysisDate = projectComponent.getAnalysisDate().isEmpty() ? "" : projectComponent.getAnalysisDate().substring(0, 10);
        // Uses the key as display name when the component has no name.
        final String resName = projectComponent.getName().isEmpty() ? projectKey : projectComponent.getName();
        sonarQubeProject.setKey(projectKey);
        sonarQubeProject.setName(resName);
        sonarQubeProject.setLastAnalysis(analysisDate);
        // May be an empty string, since an unset protobuf string reads as empty;
        // getSonarQubeProject overwrites it with the resolved key.
        sonarQubeProject.setUuid(projectComponent.getKey());
        return sonarQubeProject;
    }
    
    /**
     * Get project branches for a project key
     * 
     * @param projectKey Project key
     * 
     * @return 	Branches
     *           <code>List<Branch></code>
     * 
     * @throws SonarQubeException
     *          on error
     */
    public List<Branch> getProjectBranches(final String projectKey) throws SonarQubeException {
        LOGGER.debug("Getting project ({}) branches...", projectKey);
        try {
            // Branches are copied into a new mutable list, keeping the server's order.
            final List<Branch> projectBranches = new ArrayList<>();
            final ListRequest listRequest = new ListRequest();
            listRequest.setProject(projectKey);
            final ProjectBranches.ListWsResponse listResponse = wsClient.projectBranches().list(listRequest);
            // Protobuf repeated-field getters return an empty list rather than null, so a project
            // without branches yields an empty list here.
            if (listResponse !=null && listResponse.getBranchesList() != null) {
                LOGGER.debug("Project branches found -> {}", listResponse.getBranchesCount());
                listResponse.getBranchesList().forEach(
                branch -> 
                    {
                        LOGGER.debug("Adding branch ({}) to result...", branch.getName());
                        projectBranches.add(branch);
                    });
            }
            
            return projectBranches;
        } catch (Exception e) {
            // Every failure here, HTTP or not, becomes a SonarQubeException carrying only the
            // message.
            throw new SonarQubeException(String.format("Error getting project (%s) branches, error -> %s", projectKey, e.getMessage()));
        } 
    }   
    
    /**
     * Get project version for a project key using main branch
     * 
     * @param projectKey Project key
     * 
     * @return Project version
     * 
     * @throws SonarQubeException
     *          on error
     */
    public String getProjectVersion(final String projectKey) throws SonarQubeException {
        // A null branch leaves the branch parameter off the request, so the version is read for
        // the project's default branch.
        return getProjectVersion(projectKey, null);
    }

    /**
     * Get project version for a project key
     * 
     * @param projectKey Project key
     * @param branch     Branch
     * 
     * @return Project version
     * 
     * @throws SonarQubeException
     *          on error
     */
    public String getProjectVersion(final String projectKey, final String branch) throws SonarQubeException {
        LOGGER.debug("Getting project ({}) version for branch {}...", projectKey, branch);
        try {
            // Stays empty when the show response is null.
            String version = "";

            final ShowRequest showRequest = new ShowRequest();
            
            showRequest.setComponent(projectKey);
            
            // A null branch and an empty branch name are both treated as no branch.
            if (branch != null && !branch.isEmpty()) {
                showRequest.setBranch(branch);
            }
            
            // Reads the version of the component returned by the show call for this key and
            // optional branch.
            final ShowWsResponse showResponse = wsClient.components().show(showRequest);
            if (showResponse !=null) {
                LOGGER.debug("Project version found -> {}", showResponse.getComponent().getVersion());
                version = showResponse.getComponent().getVersion();
            }
            
            return version;
        } catch (Exception e) {
            throw new SonarQubeException(String.format("Error getting project (%s) version, error -> %s", projectKey, e.getMessage()));
        } 
    }
    
    /**
     * Get project analysis date for a project key using main branch
     * 
     * @param projectKey Project key
     * 
     * @return Project analysis date
     * 
     * @throws SonarQubeException
     *          on error
     */
    public String getProjectAnalysisDate(final String projectKey) throws SonarQubeException {
        // Uses the default branch and the ten-character form of the date.
        return getProjectAnalysisDate(projectKey, null);
    }
    
    /**
     * Get project analysis date for a project key using main branch (Full version do not cut data)
     * 
     * @param projectKey    Project key
     * 
     * @return  Project analysis date complete
     * 
     * @throws SonarQubeException
     *          on error
     */
    public String getProjectAnalysisDateFullFormat(final String projectKey) throws SonarQubeException {
        // Passing true keeps the full date text instead of cutting it to ten characters.
        return getProjectAnalysisDate(projectKey, null, true);
    }
    
    /**
     * Get project analysis date for a project key
     * 
     * @param projectKey    Project key
     * @param branch        Branch
     * @param fullFormat    Full format
     * 
     * @return Project analysis date
     * 
     * @throws SonarQubeException
     *          on error
     */
    private String getProjectAnalysisDate(final String projectKey, final String branch, boolean fullFormat) throws SonarQubeException {
        LOGGER.debug("Getting project ({}) analysis date for branch {}...", projectKey, branch);
        try {
            // Starts empty so that a missing component or date returns an empty string rather than
            // null.
            String analysisDate = "";

            final ShowRequest showRequest = new ShowRequest();
            
            showRequest.setComponent(projectKey);
            
            // A null branch and an empty branch name are both treated as no branch.
            if (branch != null && !branch.isEmpty()) {
                showRequest.setBranch(branch);
            }
            
            final ShowWsResponse showResponse = wsClient.components().show(showRequest);
            if (showResponse !=null && showResponse.getComponent() != null) {
                LOGGER.debug("Project analysis date found -> {}", showResponse.getComponent().getAnalysisDate());
                if (showResponse.getComponent().getAnalysisDate() != null) {
                    analysisDate = showResponse.getComponent().getAnalysisDate();
                } else {
                    LOGGER.warn("Project ({}) analysis date is null", projectKey);                    
                }
            }
            
            // Full format returns the text unchanged; otherwise only the first ten characters are
            // kept, and an empty value stays empty.
            if (fullFormat) {
                return analysisDate.isEmpty() ? "" : analysisDate;
            }
            
            return analysisDate.isEmpty() ? "" : analysisDate.substring(0, 10);
        } catch (Exception e) {
            throw new SonarQubeException(String.format("Error getting project (%s) analysis date, error -> %s", projectKey, e.getMessage()));
        } 
    }
    
    /**
     * Get project analysis date for a project key
     * 
     * @param projectKey    Project key
     * @param branch        Branch
     * 
     * @return Project analysis date
     * 
     * @throws SonarQubeException
     *          on error
     */
    public String getProjectAnalysisDate(final String projectKey, final String branch) throws SonarQubeException {
        // Keeps only the first ten characters of the date, for the given branch or the default one
        // when branch is null or empty.
        return getProjectAnalysisDate(projectKey, branch, false);
    }
    
    /**
     * Get project analysis date for a project key with full format (do not cut)
     * 
     * @param projectKey   Project key
     * @param branch       Branch
     * 
     * @return Project analysis date
     * 
     * @throws SonarQubeException
     *          on error
     */
    public String getProjectAnalysisDateFullFormat(final String projectKey, final String branch) throws SonarQubeException {
        // Same lookup as getProjectAnalysisDate(String, String) but returns the whole date text.
        return getProjectAnalysisDate(projectKey, branch, true);
    }
     
    /**
     * Get main project branch from branch list
     * @param branchList    Branch list
     * 
     * @return
     *          Main branch
     * 
     * @throws SonarQubeException
     *          on error
     */
    public Branch getProjectMainBranch(final List<Branch> branchList) throws SonarQubeException {
        // Returns the first branch flagged main; on an empty list, or when no branch has the flag,
        // it throws instead of returning null.
        LOGGER.debug("Getting main branch from list of branches... {} branches found",
                branchList.size());
        for (Branch branch : branchList) {
            if (branch.getIsMain()) {
                return branch;
            }
        }
        throw new SonarQubeException("Error: main Branch not found!");
    }
    
    
    /**
     * Get component ids info by tags
     * 
     * @param tags Tags
     * 
     * @return
     *           Basic project information <code>List<{@link SonarQubeProject}></code>
     * @throws SonarQubeException 
     *          on error
     */
    public List<SonarQubeProject> getProjectsWithOnlyResourceIdsByTags(List<String> tags) throws SonarQubeException {
        final List<SonarQubeProject> projectData = new ArrayList<>();
        try {
            
            // No analysisDate field is requested here, since only key and tags are read from each
            // component.
            final SearchProjectsRequest request = new SearchProjectsRequest();
            request.setPs(PAGE_SIZE_PARAM);
            LOGGER.debug("Getting resource ids from tags ({})", tags);
            // Null or empty tags send no request and return an empty list.
            if (tags != null && !tags.isEmpty()) {
                String tagString = String.join(",", tags);
                // Tags are joined with commas into one filter; tags [a, b] give tags in (a,b).
                request.setFilter("tags in (" + tagString + ")");
                Components.SearchProjectsWsResponse response = wsClient.components().searchProjects(request);
                for (Component projectComponent : response.getComponentsList()) {                     
                    // Only the key and tag list are set; name, date, measures and branches stay
                    // unset.
                    SonarQubeProject sonarQubeProject = new SonarQubeProject();
                    sonarQubeProject.setTagList(projectComponent.getTags());
                    sonarQubeProject.setKey(projectComponent.getKey());
                    projectData.add(sonarQubeProject);
                }
                
                if (response.hasPaging()) {
                    Integer total = response.getPaging().getTotal();
                    LOGGER.debug(TOTAL_PROJECTS_FOUND_LOG_MESSAGE, total);
                    LOGGER.debug(PAGE_SIZE_LOG_MESSAGE, PAGE_SIZE_PARAM);
                    // For example 1200 matches give 3 pages, fetched as pages 2 and 3 with new
                    // requests carrying the same tag filter.
                    Double totalPages = Math.ceil((double) total / Double.parseDouble(PAGE_SIZE_PARAM));
                    LOGGER.debug(TOTAL_PAGES_LOG_MESSAGE, totalPages);
                    for (int i = 2; i <= totalPages; i++) {
                        LOGGER.debug(REQUESTING_PAGE_LOG_MESSAGE, i, totalPages);
                        final SearchProjectsRequest pageRequest = new SearchProjectsRequest();
                        pageRequest.setFilter("tags in (" + tagString + ")");
                        pageRequest.setPs(PAGE_SIZE_PARAM);
                        pageRequest.setP(Integer.toString(i));
                        for (Component projectComponent : wsClient.components().searchProjects(pageRequest).getComponentsList()) {                     
                            SonarQubeProject sonarQubeProject = new SonarQubeProject();
                            sonarQubeProject.setTagList(projectComponent.getTags());
                            sonarQubeProject.setKey(projectComponent.getKey());
                            projectData.add(sonarQubeProject);
                        }
                    }
                }
            } 
        } catch (HttpException httpException) {
            throw ExceptionUtils.getSonarQubeException(httpException);
        } catch (Exception e) {
            throw new SonarQubeException(String.format("Error getting resources ids info by tags (%s) : %s", tags, e.getMessage()), e);
        }

        return projectData;
    }

    /**
     * Get project information by tags
     * 
     * @param tags    Tags
     * @param metricKeys Metric keys
     * 
     * @return Project information <code>List<{@link SonarQubeProject}></code>
     * 
     * @throws SonarQubeException
     *          on error
     */
    public List<SonarQubeProject> getProjectInformationByTags(List<String> tags, List<String> metricKeys) throws SonarQubeException {
        final List<SonarQubeProject> projectData = new ArrayList<>();
        
        try {
            
            final SearchProjectsRequest request = new SearchProjectsRequest();
            request.setF(Collections.singletonList(ANALISYS_DATE));
            request.setPs(PAGE_SIZE_PARAM);
            LOGGER.debug("Getting info from projects ({})", tags);
            // Null or empty tags yield an empty list without any server call.
            if (tags !=null && !tags.isEmpty()) {               
                String tagString = String.join(",", tags);
                request.setFilter("tags in (" + tagString + ")");
                Components.SearchProjectsWsResponse response = wsClient.components().searchProjects(request);
                // No key comparison here: every component the tag filter returns becomes a full
                // project under its own key, with all the per-project calls that brings.
                for (Component projectComponent : response.getComponentsList()) {
                    projectData.add(getSonarQubeProject(projectComponent, projectComponent.getKey(), metricKeys));
                }
                
                if (response.hasPaging()) {
                    // The paged fetch reuses this request and moves its page number forward in
                    // place.
                    projectData.addAll(getPagingProjects(request, metricKeys, response));
                }
            } 
        } catch (HttpException httpException) {
            throw ExceptionUtils.getSonarQubeException(httpException);
        } catch (Exception e) {
            throw new SonarQubeException(String.format("Error getting projects  (%s) info by tags : %s", tags, e.getMessage()), e);
        }
        
        return projectData; 
    }
    
    /**
     * Fetches pages 2 up to the page count through the caller's request and turns each component
     * into a full project under its own key; the caller's first-page results are not included.
     */
    private List<SonarQubeProject> getPagingProjects(final SearchProjectsRequest request, final List<String> metricKeys, 
            final Components.SearchProjectsWsResponse response) throws SonarQubeException {
        
        final List<SonarQubeProject> projects = new ArrayList<>();
        
        Integer total = response.getPaging().getTotal();
        LOGGER.debug(TOTAL_PROJECTS_FOUND_LOG_MESSAGE, total);
        LOGGER.debug(PAGE_SIZE_LOG_MESSAGE, PAGE_SIZE_PARAM);
        // For example a total of 1001 gives ceil(2.002) = 3, so pages 2 and 3; a total from 0 up
        // to 500 sends no request.
        Double totalPages = Math.ceil((double) total / Double.parseDouble(PAGE_SIZE_PARAM));
        LOGGER.debug(TOTAL_PAGES_LOG_MESSAGE, totalPages);
        for (int i = 2; i <= totalPages; i++) {
            LOGGER.debug(REQUESTING_PAGE_LOG_MESSAGE, i, totalPages);
            // The caller's request object is changed in place, so after this loop it points at the
            // last page; getProjectList reuses the same request for the next key and sets the page
            // and the filter again.
            request.setP(Integer.toString(i));
            for (Component projectComponent : wsClient.components().searchProjects(request).getComponentsList()) {
                projects.add(getSonarQubeProject(projectComponent, projectComponent.getKey(), metricKeys));
            }
        }
        
        // Holds projects from pages 2 onward only, with no key filtering; callers filter or merge
        // as needed.
        return projects;
    }
    
    /**
     * Get project status response for a project key and main branch
     * 
     * @param projectKey Project key
     * 
     * @return <code>ProjectStatusResponse</code>
     */
    public ProjectStatusResponse getProjectStatusResponse(final String projectKey) {
        // A null branch leaves the branch parameter off, so the status is for the project's
        // default branch.
        return getProjectStatusResponse(projectKey, null);
    }
    
    /**
     * Get project status response for a project key and branch
     * 
     * @param projectKey Project key
     * @param branch     Branch
     * @return <code>ProjectStatusResponse</code>
     */
    public ProjectStatusResponse getProjectStatusResponse(final String projectKey, final String branch) {
        // There is no try/catch here, so client failures reach the caller as unchecked exceptions
        // without being wrapped.
        final ProjectStatusRequest request = new ProjectStatusRequest();
        request.setProjectKey(projectKey);
        
        // A null branch and an empty branch name are both treated as no branch.
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        
        LOGGER.debug("Getting project status from : ({}) for branch ({})", projectKey, branch);
        final ProjectStatusResponse projectStatusResponse = wsClient.qualitygates().projectStatus(request);
        LOGGER.debug("Project status: ({})", projectStatusResponse.getProjectStatus().getStatus());
        return projectStatusResponse;
    }
    
    /**
     * Get SonarQube Qualifier
     * 
     * @param resourceKey Resource id
     * 
     * @return <code>Qualifier</code>
     */
    public SonarQubeQualifier getSonarQubeQualifier(final String resourceKey) {
        
        // Reads only the base component of the tree response; no page size is set because child
        // components are not used.
        LOGGER.debug("Getting SonarQube qualifier for ({})", resourceKey);
        final TreeRequest request = new TreeRequest();
        request.setComponent(resourceKey);
        
        final TreeWsResponse treeWsResponse = wsClient.components().tree(request);
        if (treeWsResponse != null) {
            // Maps the server's qualifier code to the local enum; VW and SVW both count as
            // portfolio, and any code not listed gives NOT_FOUND.
            switch (treeWsResponse.getBaseComponent().getQualifier()) {
                case "TRK":
                    LOGGER.debug("Resource key is from SonarQube project");
                    return SonarQubeQualifier.PROJECT; 
                case "APP":
                    LOGGER.debug("Resource key is from SonarQube app");
                    return SonarQubeQualifier.APPLICATION;
                case "VW":
                    LOGGER.debug("Resource key is from SonarQube portfolio");
                    return SonarQubeQualifier.PORTFOLIO; 
                case "SVW":
                    LOGGER.debug("Resource key is from SonarQube portfolio");
                    return SonarQubeQualifier.PORTFOLIO;    
                case "BRC":
                    LOGGER.debug("Resource key is from SonarQube sub project");
                    return SonarQubeQualifier.SUBPROJECTS;
                case "UTS":
                    LOGGER.debug("Resource key is from SonarQube test files");
                    return SonarQubeQualifier.TEST_FILES;
                case "FIL":
                    LOGGER.debug("Resource key is from SonarQube files");
                    return SonarQubeQualifier.FILES;  
                case "DIR":
                    LOGGER.debug("Resource key is from SonarQube directories");
                    return SonarQubeQualifier.DIRECTORIES;
                default:
                    LOGGER.warn("We cannot identify SonarQube Qualifier for resource key ({})", resourceKey);                   
                    return SonarQubeQualifier.NOT_FOUND;
            }
        } else {
            LOGGER.warn("We cannot identify SonarQube Qualifier for resource key ({})", resourceKey);
            return SonarQubeQualifier.NOT_FOUND;
        }

    }
    
    /**
     * Get SonarQube project with basic data
     * 
     * @param resourceKey Resource id
     * @param branch      Branch
     * @return <code>{@link SonarQubeProject}</code>
     * @throws SonarQubeException
     *          on error
     */
    public SonarQubeProject getSonarQubeProjectWithBasicInfo(final String resourceKey, final String branch) throws SonarQubeException {
        LOGGER.debug("Getting SonarQube Project with basic info for resource key ({}) and branch ({})", resourceKey, branch);
        // The qualifier decides which of three shapes is built; anything other than project,
        // portfolio or application returns null.
        final SonarQubeQualifier qualifier = getSonarQubeQualifier(resourceKey);
        // The analysis date for the given branch is fetched before the switch for every qualifier;
        // the project and application cases store it as lastAnalysis.
        final String projectAnalysisDate = getProjectAnalysisDate(resourceKey, branch);
        switch (qualifier) {
            case PROJECT:
                LOGGER.debug("Getting basic info for SonarQube Project");
                // getBasicProjectInformation throws when its search finds no exact key match, so
                // this case ends with an exception for a key the search cannot find.
                final SonarQubeProject projectData = getBasicProjectInformation(resourceKey);
                
                // Overwrites the date from the search with the one read for the requested branch.
                projectData.setLastAnalysis(projectAnalysisDate);
                projectData.setSonarQubeBranchList(getProjectBranches(resourceKey));
                // Chosen from the list stored just before; it throws if no branch is flagged main.
                projectData.setMainBranch(getProjectMainBranch(projectData.getSonarQubeBranchList()));
                projectData.setSonarQubeQualifier(SonarQubeQualifier.PROJECT);
                // Quality gate status follows the requested branch, while the quality gate
                // definition below is looked up by project key only.
                projectData.setQualityGate(getProjectStatusResponse(resourceKey, branch).getProjectStatus());
                projectData.setVersion(getProjectVersion(resourceKey, branch));
                projectData.setSonarQubeQualityGate(getSonarQubeProjectQualityGate(resourceKey));
                return projectData;

            case PORTFOLIO:
                LOGGER.debug("Getting basic info for SonarQube Portfolio");
                // A portfolio gets fixed values: status NONE, last analysis "-", a main branch
                // with an empty name and an empty quality gate.
                final SonarQubePortfolio sonarQubePortfolio = new SonarQubePortfolio();
                sonarQubePortfolio.setKey(resourceKey);
                sonarQubePortfolio.setSonarQubeQualifier(SonarQubeQualifier.PORTFOLIO);
                sonarQubePortfolio.setQualityGate(ProjectStatusResponse.ProjectStatus
                        .newBuilder().setStatus(Status.NONE)
                        .build());
                sonarQubePortfolio.setLastAnalysis("-");
                sonarQubePortfolio.setMainBranch(Branch.newBuilder().setIsMain(true)
                        .setName("")
                        .build());
                sonarQubePortfolio.setSonarQubeQualityGate(QualityGate.newBuilder()
                        .build());
                final List<String> portfolioResourcesId = getPortfolioResourcesId(resourceKey);
                final List<SonarQubeProject> projects = new ArrayList<>();
                // One search per member key, so a portfolio of n projects costs n further search
                // calls, and any key without an exact match throws.
                for (String projectId : portfolioResourcesId) {
                    projects.add(getBasicProjectInformation(projectId));
                }
                
                sonarQubePortfolio.setSonarQubeProjectList(projects);
                // The portfolio name needs one more tree call, reading only its base component.
                sonarQubePortfolio.setName(wsClient.components().tree(new TreeRequest().setComponent(resourceKey)).getBaseComponent().getName());
                return sonarQubePortfolio;
                      
            case APPLICATION:
                LOGGER.debug("Getting basic info for SonarQube Application");
                final org.sonarqube.ws.client.applications.ShowRequest request = new org.sonarqube.ws.client.applications.ShowRequest();
                request.setApplication(resourceKey);
                
                if (branch != null && !branch.isEmpty()) {
                    request.setBranch(branch);
                }
                
                final Gson gson = new Gson(); 
                // The applications show call returns raw JSON, which Gson maps into the local
                // response classes, member projects and their branch names included.
                final SonarQubeApplicationShowResponse response = gson.fromJson(wsClient.applications().show(request), SonarQubeApplicationShowResponse.class);
                SonarQubeApplication sonarQubeApplication = response.getApplication();
                // Each member project is filled in for its own branch name with date, status,
                // version and quality gate definition.
                if (sonarQubeApplication.getProjects() != null) {
                    for (SonarQubeProject project : sonarQubeApplication.getProjects()) {
                        project.setLastAnalysis(getProjectAnalysisDate(project.getKey(), project.getBranchName()));
                        project.setSonarQubeQualifier(SonarQubeQualifier.PROJECT);
                        project.setQualityGate(getProjectStatusResponse(project.getKey(), project.getBranchName()).getProjectStatus());
                        project.setVersion(getProjectVersion(project.getKey(),project.getBranchName()));
                        project.setSonarQubeQualityGate(getSonarQubeProjectQualityGate(project.getKey()));
                    }
                }

                // The application status comes from a direct HTTP call, and its status string must
                // match a Status constant name exactly, or valueOf throws
                // IllegalArgumentException.
                final SonarQubeApplicationQualityGate sonarQubeApplicationQualityGate = this.getApplicationQualityGate(resourceKey, branch);
                sonarQubeApplication.setQualityGate(ProjectStatusResponse.ProjectStatus
                        .newBuilder().setStatus(Status.valueOf(sonarQubeApplicationQualityGate.getStatus()))
                        .build());
                // Version and branch list are read for the application key, like a project's.
                sonarQubeApplication.setVersion(getProjectVersion(resourceKey, branch));
                sonarQubeApplication.setSonarQubeQualifier(SonarQubeQualifier.APPLICATION);
                sonarQubeApplication.setLastAnalysis(projectAnalysisDate);
                // The application gets an empty quality gate definition; its gate details are kept
                // in applicationQualityGate instead.
                sonarQubeApplication.setSonarQubeQualityGate(QualityGate.newBuilder()
                        .build());
                sonarQubeApplication.setApplicationQualityGate(sonarQubeApplicationQualityGate);
                sonarQubeApplication.setSonarQubeBranchList(getProjectBranches(resourceKey));
                // As for projects, this throws when no branch of the application is flagged main.
                sonarQubeApplication.setMainBranch(getProjectMainBranch(sonarQubeApplication.getSonarQubeBranchList()));
                
                return sonarQubeApplication;
            default:
                
                // Subprojects, files, directories, test files and NOT_FOUND all return null, so
                // callers must handle a null result.
                return null;
        }
    }
    
    /**
     * Get application quality gate
     * 
     * @param applicationKey Application id
     * @param branch         Branch
     * @return <code>{@link SonarQubeApplicationQualityGate}</code>
     */
    public SonarQubeApplicationQualityGate getApplicationQualityGate(final String applicationKey, final String branch) {
        // The endpoint path is appended to the connector's base URL, with no separator added here.
        final GetRequest getRequest = new GetRequest(wsClient.wsConnector().baseUrl() 
                + "api/qualitygates/application_status");
        getRequest.setParam("application", applicationKey);
        
        if (branch != null && !branch.isEmpty()) {
            // A null branch and an empty branch name both leave the branch parameter off.
            getRequest.setParam("branch", branch);
        }
        
        // failIfNotSuccessful throws when the response status is not a success, so Gson only
        // parses a successful body.
        final WsResponse response = wsClient.wsConnector().call(getRequest)
                .failIfNotSuccessful();

        final Gson gson = new Gson(); 
        // Gson maps the JSON fields onto SonarQubeApplicationQualityGate by name.
        return gson.fromJson(response.content(),
                SonarQubeApplicationQualityGate.class);
    }
    
    /**
     * Get SonarQube project quality gate
     * 
     * @param projectKey Project key
     * 
     * @return <code>{@link QualityGate}</code>
     * @throws SonarQubeException 
     *              on error
     */
    public QualityGate getSonarQubeProjectQualityGate(final String projectKey) throws SonarQubeException {
        LOGGER.debug("Getting quality gate by project for {}", projectKey);
        try {
            final GetByProjectRequest request = new GetByProjectRequest();
            request.setProject(projectKey);
            
            final GetByProjectResponse response = wsClient.qualitygates().getByProject(request);
    
            // A null response falls through to the empty QualityGate at the end rather than
            // returning null.
            if (response != null) {
                return response.getQualityGate();
            }
    
        } catch (HttpException httpException) {
            LOGGER.debug("Error getting quality gate by project for {}", projectKey);
            // HTTP errors go through ExceptionUtils; other failures keep only the project key in a
            // new message, without the original cause.
            throw ExceptionUtils.getSonarQubeException(httpException);
        } catch (Exception e) {
            LOGGER.debug("Global exception getting quality gate by project for {}", projectKey);
            throw new SonarQubeException("Global exception getting quality gate by project for " + projectKey);
        }
        
        // Reached only when the client returned null; the empty gate lets callers store a value
        // without a null check.
        return QualityGate.newBuilder().build();
    }
}
