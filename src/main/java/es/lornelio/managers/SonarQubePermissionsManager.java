package es.lornelio.managers;

import com.google.gson.Gson;

import es.lornelio.api.SonarQubeCustomRequestParam;
import es.lornelio.api.SonarQubePaging;
import es.lornelio.api.permissions.Group;
import es.lornelio.api.permissions.TemplateGroupsResponse;
import es.lornelio.api.permissions.TemplateUser;
import es.lornelio.api.permissions.User;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.ParamsUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Permissions;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.permissions.GroupsRequest;
import org.sonarqube.ws.client.permissions.SearchTemplatesRequest;
import org.sonarqube.ws.client.permissions.TemplateUsersRequest;
import org.sonarqube.ws.client.permissions.UsersRequest;

/**
 * SonarQube java client for Permissions.
 * <p>
 * With all methods available in this manager you will be able to call for
 * permissions and several data directly linked with them at a specific SonarQube server.
 */
public class SonarQubePermissionsManager {

  /**
   * Page size sent on every paged permissions request. The page counts below are computed from the
   * page size the server reports back.
   */
  protected static final String MAX_PS_PERMISSIONS_VALUE = "100";

  private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubePermissionsManager.class);

  /**
   * Group key that is always present in the result of getGroupPermissionsMap, even when the server
   * does not list it.
   */
  private static final String ANYONE_GROUP = "Anyone";

  private final WsClient wsClient;

  private static final String PERMISSIONS_API_SERVICE = "permissions";

  private static final String TEMPLATE_GROUPS_API_SERVICE_METHOD = "template_groups";

  private static final String TOTAL_PAGES_LOG_MESSAGE = "Total pages detected ({})";

  /**
   * The constructors are protected. Instances outside this package come from
   * SonarQubeManagerFactory.
   */
  protected SonarQubePermissionsManager(WsClient wsClient) {
    this.wsClient = wsClient;
  }

  protected SonarQubePermissionsManager(final String serverUrl, final String userToken) {
    this.wsClient = WsClientFactories.getDefault().newClient(HttpConnector.newBuilder()
            .url(serverUrl)
            .token(userToken)
            .build());
  }

  /**
   * Get all permissions templates defined for your SonarQube server.
   *
   * @return List of PermissionTemplate
   * @throws SonarQubeException in case an error has occurred while getting all permission templates
   */
  public List<Permissions.PermissionTemplate> getAllPermissionTemplates() throws SonarQubeException {
    try {
      LOGGER.debug("Trying to get permission templates...");
      final Instant startInstant = Instant.now();
      // A single request with no paging. The result holds only what the server returns in that one
      // response.
      final Permissions.SearchTemplatesWsResponse response = wsClient.permissions().searchTemplates(new SearchTemplatesRequest());
      // Elapsed time is measured in milliseconds and logged in seconds, for example 1534 ms logs
      // as 1.534.
      final double elapsedSeconds = Duration.between(startInstant, Instant.now()).toMillis() / 1000.0;
      LOGGER.debug("Permission Templates obtained, time elapsed: ( {} s)", elapsedSeconds);
      return response.getPermissionTemplatesList();
    } catch (HttpException e) {
      LOGGER.debug("Error getting all permission templates");
      throw ExceptionUtils.getSonarQubeException(e);
    } catch (Exception e) {
      LOGGER.debug("Global exception getting all permission templates");
      throw new SonarQubeException(String.format("Global exception getting all permission templates. Reason -> %s", e));
    }
  }

  /**
   * Get permissions users map from a specific project and its permissions.
   *
   * @param projectKey SQ project key to search for their user permissions
   * @return Map of permissions user data
   * @throws SonarQubeException in case an error has occurred while getting user permissions at project id
   */
  public Map<String, List<String>> getUserPermissionsMap(String projectKey) throws SonarQubeException {
    try {
      LOGGER.debug("Trying to get user permissions map at project with key {}", projectKey);
      final Instant startInstant = Instant.now();
      final UsersRequest usersRequest = new UsersRequest();
      usersRequest.setProjectKey(projectKey);
      usersRequest.setPs(MAX_PS_PERMISSIONS_VALUE);
      // Paging starts at page 1. Later pages reuse this same request with only the page number
      // changed.
      usersRequest.setP("1");

      final Permissions.UsersWsResponse response = wsClient.permissions().users(usersRequest);
      // A null response skips processing, and the method then returns an empty map.
      if (response != null) {
        LOGGER.debug("PermissionsUsers response has value, processing result...");
        final List<Permissions.User> usersList = new ArrayList<>(response.getUsersList());
        final Common.Paging paging = response.getPaging();
        if (paging.getTotal() > paging.getPageSize()) {
          // Total page count including the first page. For 250 users with a page size of 100,
          // floor(2.5) + 1 = 3, so pages 2 and 3 are fetched.
          int totalPages = (int) Math.floor((double) paging.getTotal() / paging.getPageSize()) + 1;
          LOGGER.debug(TOTAL_PAGES_LOG_MESSAGE, totalPages);

          for (int page = 2; page <= totalPages; page++) {
            LOGGER.debug("Getting Permissions Users for page ({})", page);
            usersRequest.setP(String.valueOf(page));
            final Permissions.UsersWsResponse usersWsResponse = wsClient.permissions().users(usersRequest);
            // An empty page response is skipped, so the users gathered so far are still returned.
            if (ParamsUtils.hasValue(usersWsResponse)) {
              usersList.addAll(usersWsResponse.getUsersList());
            }
          }
        }

        final Map<String, List<String>> permission = new HashMap<>();
        for (Permissions.User user : usersList) {
          // Keyed by login. A login that appears twice keeps the permissions from its last
          // occurrence.
          permission.put(user.getLogin(), user.getPermissionsList());
        }

        final double elapsedSeconds = Duration.between(startInstant, Instant.now()).toMillis() / 1000.0;
        LOGGER.debug("Permission map obtained, time elapsed: ( {} s)", elapsedSeconds);
        return permission;
      }

    } catch (Exception e) {
      LOGGER.error("An error occurred getting permission users for project ({})", projectKey);
      throw new SonarQubeException(e);
    }

    return new HashMap<>();
  }


  /**
   * Get permission map from SonarQube groups from a specific project and its
   * user assigned to that group objects inside.
   *
   * @param projectKey SQ project key to search for their user group permissions
   * @return Map of permissions group user data
   * @throws SonarQubeException in case an error has occurred while getting groups permissions at project id
   */
  public Map<String, List<String>> getGroupPermissionsMap(String projectKey) throws SonarQubeException {
    try {
      LOGGER.debug("Trying to get permissions map for project ({})", projectKey);
      final Instant startInstant = Instant.now();
      // This check is inside the try block, so the invalid-key exception is itself caught and
      // wrapped again below.
      if (!ParamsUtils.hasValue(projectKey))
        throw new SonarQubeException("Not a valid project key provided");

      final GroupsRequest groupRequest = new GroupsRequest();
      groupRequest.setProjectKey(projectKey);
      groupRequest.setPs(MAX_PS_PERMISSIONS_VALUE);
      groupRequest.setP("1");

      final Permissions.WsGroupsResponse response = wsClient.permissions().groups(groupRequest);
      final Map<String, List<String>> permission = new HashMap<>();
      if (response != null) {
        final List<Permissions.Group> groupsList = new ArrayList<>(response.getGroupsList());

        // Extra pages are requested only when the response carries paging and the total is larger
        // than one page.
        if (response.hasPaging()) {
          if (response.getPaging().getTotal() > response.getPaging().getPageSize()) {
            final Common.Paging pagingForPermissions = response.getPaging();
            // For 150 groups with a page size of 100, floor(1.5) + 1 = 2, so only page 2 is
            // fetched after the first.
            int totalPages = (int) Math.floor((double) pagingForPermissions.getTotal() / pagingForPermissions.getPageSize()) + 1;
            LOGGER.debug(TOTAL_PAGES_LOG_MESSAGE, totalPages);

            for (int page = 2; page <= totalPages; page++) {
              LOGGER.debug("Getting Permissions Groups for page ({})", page);
              groupRequest.setP(String.valueOf(page));
              final Permissions.WsGroupsResponse wsGroupsResponse = wsClient.permissions().groups(groupRequest);
              // A page with no groups adds nothing, and the loop moves on to the next page.
              if (ParamsUtils.hasValue(wsGroupsResponse.getGroupsList())) {
                groupsList.addAll(wsGroupsResponse.getGroupsList());
              }
            }
          }
        }
        LOGGER.debug("Obtained ({}) groups", groupsList.size());
        for (Permissions.Group group : groupsList) {
          // Groups are keyed by id, so two groups with the same id collapse into one entry. Anyone
          // is listed without an id and is keyed by its name.
          permission.put(group.getId().isEmpty() ? ANYONE_GROUP : group.getId(), group.getPermissionsList());
        }

        // Adds Anyone with no permissions only if the server did not already return it.
        // Permissions sent for Anyone are never overwritten.
        permission.putIfAbsent(ANYONE_GROUP, Collections.emptyList());

        final double elapsedSeconds = Duration.between(startInstant, Instant.now()).toMillis() / 1000.0;
        LOGGER.debug("Group permissions map obtained, time elapsed: ( {} s)", elapsedSeconds);
        return permission;
      }
    } catch (Exception e) {
      LOGGER.error("An error has occurred trying to get groups permissions at project ({})", projectKey);
      throw new SonarQubeException(e);
    }

    // Reached only when the first response is null.
    return new HashMap<>();
  }

  /**
   * Get permissions templates groups map from a specific selected permission
   * template at the current SonarQube Server. If
   * no permission id provided an exception will be thrown.
   *
   * @return Groups Permissions Map objects
   * @throws SonarQubeException in case an error has occurred while getting permission template group map at permission template id
   */
  public Map<String, List<String>> getPermissionTemplateGroupMap(String permissionId) throws SonarQubeException {
    try {
      final Instant startInstant = Instant.now();
      LOGGER.debug("Trying to get permission template group map for template id ({})", permissionId);
      if (!ParamsUtils.hasValue(permissionId))
        throw new SonarQubeException("Not a valid template id given");

      // Template groups are read through the custom request manager with raw parameters:
      // templateId, p and ps.
      final List<SonarQubeCustomRequestParam> params = new ArrayList<>();

      final SonarQubeCustomRequestParam templateIdParam = new SonarQubeCustomRequestParam();
      final SonarQubeCustomRequestParam pageParam = new SonarQubeCustomRequestParam();
      final SonarQubeCustomRequestParam pageSize = new SonarQubeCustomRequestParam();
      templateIdParam.setParamKey("templateId");
      templateIdParam.setParamValue(permissionId);
      pageParam.setParamKey("p");
      pageParam.setParamValue("1");
      pageSize.setParamKey("ps");
      pageSize.setParamValue(MAX_PS_PERMISSIONS_VALUE);
      params.add(templateIdParam);
      params.add(pageParam);
      params.add(pageSize);

      // The custom request manager shares this manager's WsClient, so it uses the same server and
      // token.
      final SonarQubeCustomRequestManager requestManager = SonarQubeManagerFactory.createSonarQubeCustomRequestManager(this.wsClient);
      final TemplateGroupsResponse templateGroupsResponse = requestManager.
              callCustomGetMethodWithSpecificResponseType(PERMISSIONS_API_SERVICE, TEMPLATE_GROUPS_API_SERVICE_METHOD,
                      params, TemplateGroupsResponse.class);

      LOGGER.debug("Obtained first page of template groups response");
      final List<Group> groups = new ArrayList<>(templateGroupsResponse.getGroups());
      SonarQubePaging pagingForPermissions = templateGroupsResponse.getPaging();
      if (ParamsUtils.hasValue(pagingForPermissions)) {
        if (templateGroupsResponse.getPaging().getTotal() > templateGroupsResponse.getPaging().getPageSize()) {
          int totalPages = (int) Math.floor((double) pagingForPermissions.getTotal() / pagingForPermissions.getPageSize()) + 1;
          LOGGER.debug(TOTAL_PAGES_LOG_MESSAGE, totalPages);

          for (int i = 2; i <= totalPages; i++) {
            LOGGER.debug("Getting permission Template Group for page ({})", i);
            // The params list holds a reference to pageParam, so changing its value here moves
            // every later call to the next page.
            pageParam.setParamValue(String.valueOf(i));
            TemplateGroupsResponse templateGroupsResponsePage = requestManager.
                    callCustomGetMethodWithSpecificResponseType(PERMISSIONS_API_SERVICE,
                            TEMPLATE_GROUPS_API_SERVICE_METHOD, params, TemplateGroupsResponse.class);

            // A null page is skipped, and the groups gathered so far are kept.
            if (ParamsUtils.hasValue(templateGroupsResponsePage))
              groups.addAll(templateGroupsResponsePage.getGroups());
          }
        }
      }

      LOGGER.debug("Obtained ({}) template groups", groups.size());
      final double elapsedSeconds = Duration.between(startInstant, Instant.now()).toMillis() / 1000.0;
      LOGGER.debug("Permission Templates Group obtained, time elapsed: ( {} s)", elapsedSeconds);
      // Converts the groups to a map keyed by group id. The last duplicate id wins.
      return getTemplatesGroupPermissionsMap(groups);
    } catch (Exception e) {
      LOGGER.error("An error has occurred trying to get permission template group map, at template with id ({})", permissionId);
      throw new SonarQubeException(e);
    }
  }

  /**
   * Read permission template groups objects and process
   * them to return a Map with permission data.
   *
   * @param templatesGroups List of permission groups objects
   * @return Map of permissions data
   */
  private Map<String, List<String>> getTemplatesGroupPermissionsMap(final List<Group> templatesGroups) {
    final Map<String, List<String>> permission = new HashMap<>();
    for (Group group : templatesGroups) {
      permission.put(group.getId(), group.getPermissions());
    }

    return permission;
  }


  /**
   * Get users related with a specific selected permission template by giving a template id.
   *
   * @param templateId The template id to be searched for users.
   * @return List of users of the permission template
   * @throws SonarQubeException in case an error has occurred while getting permissions user at permission template id
   */
  public List<User> getTemplateUserByTemplateId(String templateId) throws SonarQubeException {
    try {
      // A null or empty template id fails inside the try block and is rethrown wrapped in a
      // SonarQubeException.
      if (!ParamsUtils.hasValue(templateId))
        throw new SonarQubeException("No valid template id given.");

      final TemplateUsersRequest templateUsersRequest = new TemplateUsersRequest();
      templateUsersRequest.setTemplateId(templateId);
      templateUsersRequest.setPs(MAX_PS_PERMISSIONS_VALUE);
      templateUsersRequest.setP("1");

      // The raw JSON is parsed with Gson into TemplateUser. An empty response skips parsing and
      // returns an empty list.
      String templatesUsersResponse = wsClient.permissions().templateUsers(templateUsersRequest);
      if (ParamsUtils.hasValue(templatesUsersResponse)) {
        TemplateUser templateUserResponse = new Gson().fromJson(templatesUsersResponse, TemplateUser.class);
        final List<User> usersList = new ArrayList<>(templateUserResponse.getUsers());

        SonarQubePaging pagingForPermissions = templateUserResponse.getPaging();
        if (ParamsUtils.hasValue(pagingForPermissions) && pagingForPermissions.getTotal() > pagingForPermissions.getPageSize()) {
          // For 230 users with a page size of 100, floor(2.3) + 1 = 3 pages in total.
          int totalPages = (int) Math.floor((double) pagingForPermissions.getTotal() / pagingForPermissions.getPageSize()) + 1;
          LOGGER.debug(TOTAL_PAGES_LOG_MESSAGE, totalPages);

          for (int i = 2; i <= totalPages; i++) {
            LOGGER.debug("Getting permissions Templates Users for page ({})", i);
            // A new request is built for each page, unlike the other methods, which reuse a single
            // request object.
            TemplateUsersRequest templateUsersPageRequest = new TemplateUsersRequest();
            templateUsersPageRequest.setTemplateId(templateId);
            templateUsersPageRequest.setP(String.valueOf(i));
            templateUsersPageRequest.setPs(MAX_PS_PERMISSIONS_VALUE);
            String templateUsersPageResponse = wsClient.permissions().templateUsers(templateUsersPageRequest);

            if (ParamsUtils.hasValue(templateUsersPageResponse)) {
              templateUserResponse = new Gson().fromJson(templateUsersPageResponse, TemplateUser.class);
              usersList.addAll(templateUserResponse.getUsers());
            }
          }
        }

        return usersList;
      }
    } catch (Exception e) {
      LOGGER.error("An error has occurred trying to get users permissions for template with id ({})", templateId);
      throw new SonarQubeException(e);
    }

    // Reached only when the first response body is empty.
    return new ArrayList<>();
  }
}
