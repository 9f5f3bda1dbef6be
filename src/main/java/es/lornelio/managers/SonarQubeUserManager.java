/*
 * Reads and updates SonarQube users through a WsClient. The full listing sends custom GET requests
 * to the users search service, page by page, using a parameter list whose first entry is the page
 * number. It merges the pages, drops users whose external provider does not match the filter, and
 * sorts what is left in memory. Lookups by email, login or name and the identity-provider calls go
 * through the client's typed users API. Most failures are logged and turned into empty results,
 * but updateExternalProvider rethrows and getCurrentUser wraps errors in SonarQubeException.
 */
package es.lornelio.managers;

import es.lornelio.api.SonarQubeCustomRequestParam;
import es.lornelio.api.SonarQubePaging;
import es.lornelio.api.users.SonarQubeUser;
import es.lornelio.api.users.SonarQubeUserFilters;
import es.lornelio.api.users.SonarQubeUserResponse;
import es.lornelio.api.users.SonarQubeUserSortDirection;
import es.lornelio.api.users.SonarQubeUserSortMode;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.ParamsUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Users;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.users.SearchRequest;
import org.sonarqube.ws.client.users.UpdateIdentityProviderRequest;

public class SonarQubeUserManager {

    /**
     * Service and method names handed to the custom request manager for every users search page
     * request.
     */
    protected static final String USERS_API_SERVICE = "users";
    protected static final String SEARCH_API_SERVICE_METHOD = "search";
    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeUserManager.class);
    private final WsClient wsClient;

    public SonarQubeUserManager(WsClient client) {
        this.wsClient = client;
    }

    public SonarQubeUserManager(String sonarQubeUrl, String token) {
        this.wsClient = WsClientFactories.getDefault()
                .newClient(HttpConnector.newBuilder()
                        .url(sonarQubeUrl)
                        .token(token)
                        .build());
    }

    /**
     * Filters the given list in place and then sorts it, so the caller's list is changed. The
     * provider match ignores case and checks for a substring, and users with no provider are kept.
     * For example, a filter of "git" keeps "GitHub" and a user with no provider but removes
     * "saml". A null sort mode, or a mode not listed in the switch, returns the filtered list in
     * its current order.
     */
    private static List<SonarQubeUser> sortListByParameter(List<SonarQubeUser> users,
                                                           SonarQubeUserSortMode sort,
                                                           SonarQubeUserSortDirection direction,
                                                           String externalProvider) {
        if (ParamsUtils.hasValue(externalProvider)) {
            LOGGER.debug("External provider filter has been provided");
            users.removeIf(user -> ParamsUtils.hasValue(user.getExternalProvider()) && !user.getExternalProvider()
                    .toUpperCase().contains(externalProvider.toUpperCase()));
        }
        if (sort != null) {
            switch (sort) {
                case LOGIN:
                    return sortList(users, SonarQubeUser::getLogin, direction);
                case NAME:
                    return sortList(users, SonarQubeUser::getName, direction);
                case EXTERNAL_IDENTITY:
                    return sortList(users, SonarQubeUser::getExternalIdentity, direction);
                case PROVIDER:
                    return sortList(users, SonarQubeUser::getExternalProvider, direction);
                default:
                    LOGGER.debug("User list won't be sorted");
                    return users;
            }
        }

        return users;
    }

    /**
     * Sorts in place with a case-insensitive comparison that puts null values first. Reversing the
     * comparator for DESC also moves nulls to the end. For example, names ["bob", null, "Alice"]
     * sort ASC to [null, "Alice", "bob"] and DESC to ["bob", "Alice", null]. A null direction
     * counts as ASC. Any exception while sorting is logged, and the list is returned as it stands.
     */
    private static List<SonarQubeUser> sortList(List<SonarQubeUser> users,
                                                Function<SonarQubeUser, String> valueToCompare,
                                                SonarQubeUserSortDirection direction) {
        try {
            if (valueToCompare == null) {
                LOGGER.debug("Users list won't be sorted...");
                return users;
            }
            if (direction == null) {
                LOGGER.debug("Sort direction has not valid value, we set ASC as default value. " +
                        "Possible values: [ASC, DESC]");
                direction = SonarQubeUserSortDirection.ASC;
            }
            var comparator = Comparator.comparing(valueToCompare, Comparator.nullsFirst(String::compareToIgnoreCase));
            if (SonarQubeUserSortDirection.DESC.equals(direction)) {
                LOGGER.debug("Sort direction has been set to DESC");
                comparator = comparator.reversed();
            }
            users.sort(comparator);
        } catch (Exception ex) {
            LOGGER.debug("Error trying to sort the users list", ex);
            LOGGER.error("Error trying to sort the users list, Reason -> {}", ex.getMessage());
        }
        return users;
    }

    /**
     * Each protected overload builds a new manager around the client it is given, so this
     * instance's own client is not used.
     */
    protected List<SonarQubeUser> getUsers(WsClient wsClient) {
        SonarQubeUserManager userManager = new SonarQubeUserManager(wsClient);
        return userManager.getUsers();
    }

    protected Users.SearchWsResponse.User getUserByEmail(WsClient wsClient, String email) {
        SonarQubeUserManager userManager = new SonarQubeUserManager(wsClient);
        return userManager.getUserByEmail(email);
    }

    protected Users.SearchWsResponse.User getUserByLogin(WsClient wsClient, String login) {
        SonarQubeUserManager userManager = new SonarQubeUserManager(wsClient);
        return userManager.getUserByLogin(login);
    }

    protected List<Users.SearchWsResponse.User> getUsersByName(WsClient wsClient, String userName) {
        SonarQubeUserManager userManager = new SonarQubeUserManager(wsClient);
        return userManager.getUsersByName(userName);
    }

    /**
     * The page parameter must be added first, because getUsers later changes params.get(0) to step
     * through pages. The page size of 500 matches the total checked in getUsers. If userFilters is
     * null, the exception is caught, and only the page and size parameters are returned.
     */
    private List<SonarQubeCustomRequestParam> getUserFilters(SonarQubeUserFilters userFilters) {
        List<SonarQubeCustomRequestParam> params = new ArrayList<>();
        try {
            var pageParam = new SonarQubeCustomRequestParam();
            pageParam.setParamKey("p");
            pageParam.setParamValue("1");
            params.add(pageParam);
            var pageSize = new SonarQubeCustomRequestParam();
            pageSize.setParamKey("ps");
            pageSize.setParamValue("500");
            params.add(pageSize);
            if (ParamsUtils.hasValue(userFilters.getLogin())) {
                var loginOrEmail = new SonarQubeCustomRequestParam();
                loginOrEmail.setParamKey("q");
                loginOrEmail.setParamValue(userFilters.getLogin());
                params.add(loginOrEmail);
            }
        } catch (Exception ex) {
            LOGGER.debug("Error trying to parse the provided user filters.", ex);
            LOGGER.error("Error trying to parse the provided user filters. Reason -> {}", ex.getMessage());
        }
        return params;
    }

    /**
     * Fetches page 1 first and reads its paging to decide whether more pages are needed. Page
     * count is floor(total / pageSize) + 1. With a total of 1200 and a page size of 500, that is 2
     * + 1 = 3, so pages 2 and 3 are requested after page 1. Filtering and sorting run once, on the
     * merged list.
     */
    public List<SonarQubeUser> getUsers(SonarQubeUserFilters userFilters) {
        LOGGER.debug("Getting users...");
        var customRequestManager = SonarQubeManagerFactory.createSonarQubeCustomRequestManager(this.wsClient);
        var params = getUserFilters(userFilters);
        try {
            var sortMode = userFilters.getSort();
            var sortDirection = userFilters.getSortDirection();
            var externalProvider = userFilters.getExternalProvider();
            var firstUserPage = customRequestManager.callCustomGetMethodWithSpecificResponseType(USERS_API_SERVICE,
                    SEARCH_API_SERVICE_METHOD, params, SonarQubeUserResponse.class);
            var paging = firstUserPage.getPaging();
            // A missing paging block, or a total of 500 or less, means page 1 is taken as the
            // whole result.
            if (paging != null && paging.getTotal() > 500) {
                var pages = (int) Math.floor(
                        (double) paging.getTotal() / paging.getPageSize()) + 1;
                LOGGER.debug("Users pages set to {}", pages);
                // Copied into a new ArrayList so the later pages can be appended and the list
                // filtered in place.
                List<SonarQubeUser> users = new ArrayList<>(firstUserPage.getUsers());
                // The first param is the page number; it is updated in place for each request
                var pageParam = params.get(0);
                for (int i = 2; i <= pages; i++) {
                    LOGGER.debug("Requesting page {} from {}", i, pages);
                    pageParam.setParamValue(String.valueOf(i));
                    // A page that fails comes back empty and the loop goes on, so the merged list
                    // can be short without any exception reaching the caller.
                    var pageResult = callUsersEndpoint(customRequestManager, params, i);
                    users.addAll(pageResult);
                }
                LOGGER.debug("Obtained all users successfully...");
                return sortListByParameter(users, sortMode, sortDirection, externalProvider);
            } else {
                LOGGER.debug("Only one page of users found");
                return sortListByParameter(firstUserPage.getUsers(), sortMode, sortDirection, externalProvider);
            }
        } catch (Exception ex) {
            LOGGER.debug("Error trying to get users from SonarQube api", ex);
            LOGGER.debug("Error trying to get users from SonarQube api, Reason -> {}", ex.getMessage());
        }

        return new ArrayList<>();
    }

    /**
     * Lists all users with a default-constructed filter object.
     */
    public List<SonarQubeUser> getUsers() {
        var filters = new SonarQubeUserFilters();
        return getUsers(filters);
    }

    /**
     * Sends whatever page value is in params at call time. pageNumber is used only in log
     * messages.
     */
    private List<SonarQubeUser> callUsersEndpoint(SonarQubeCustomRequestManager customRequestManager,
                                                  List<SonarQubeCustomRequestParam> params, int pageNumber) {
        try {
            var result = customRequestManager.callCustomGetMethodWithSpecificResponseType(USERS_API_SERVICE,
                    SEARCH_API_SERVICE_METHOD, params, SonarQubeUserResponse.class);
            return result.getUsers();
        } catch (Exception ex) {
            LOGGER.debug("Error trying to get users page {}", pageNumber, ex);
            LOGGER.error("Error trying to get users page {}, Reason -> {}", pageNumber, ex.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Shares its matching with getUserByLogin, so a value equal to some user's login also matches
     * here.
     */
    public Users.SearchWsResponse.User getUserByEmail(String email) {
        LOGGER.debug("Getting user with email: {}", email);
        return getUserWithFilter(email);
    }

    public Users.SearchWsResponse.User getUserByLogin(String login) {
        LOGGER.debug("Getting user with login: {}", login);
        return getUserWithFilter(login);
    }

    /**
     * Returns the raw results of the "q" search without exact-match filtering. Client exceptions
     * are not caught here.
     */
    public List<Users.SearchWsResponse.User> getUsersByName(String userName) {
        LOGGER.debug("Getting users with name: {}", userName);
        var searchRequest = new SearchRequest();
        searchRequest.setQ(userName);
        var response = this.wsClient.users().search(searchRequest);
        return response.getUsersList();
    }

    /**
     * The first user of the "q" search whose login or email is the filter itself is returned. When
     * none is, a default-built user comes back instead of null, so callers must check its fields
     * rather than check for null.
     */
    private Users.SearchWsResponse.User getUserWithFilter(String filter) {
        var searchRequest = new SearchRequest();
        searchRequest.setQ(filter);
        var response = this.wsClient.users().search(searchRequest);
        // Login is compared exactly and email ignoring case. A null filter throws
        // NullPointerException as soon as the search returns any user.
        var users = response.getUsersList().stream()
                .filter(user -> filter.equals(user.getLogin()) || filter.equalsIgnoreCase(user.getEmail()))
                .collect(Collectors.toList());
        if (users.isEmpty()) {
            LOGGER.debug("User not found, returning empty user...");
            return Users.SearchWsResponse.User.newBuilder().build();
        }
        LOGGER.debug("User found, returning user...");
        return users.get(0);
    }

    /**
     * The new external identity is sent only when it has a value. Any failure is logged and then
     * rethrown to the caller.
     */
    public void updateExternalProvider(String login, String newExternalProvider, String newExternalIdentity) {
        LOGGER.debug("Updating external provider for user {} to {}", login, newExternalProvider);
        try {
            var updateIdentityProviderRequest = new UpdateIdentityProviderRequest();
            updateIdentityProviderRequest.setLogin(login);
            updateIdentityProviderRequest.setNewExternalProvider(newExternalProvider);
            if (ParamsUtils.hasValue(newExternalIdentity)) {
                LOGGER.debug("New external identity has provided -> {}", newExternalIdentity);
                updateIdentityProviderRequest.setNewExternalIdentity(newExternalIdentity);
            }
            this.wsClient.users().updateIdentityProvider(updateIdentityProviderRequest);
            LOGGER.debug("Request has been done successfully!");
        } catch (Exception ex) {
            LOGGER.debug("An error has occurred trying to update the external provider for user {}", login, ex);
            LOGGER.error("An error has occurred trying to update the external provider for user {}, Reason -> {}",
                                                                                                login, ex.getMessage());
            throw ex;
        }
    }

    /**
     * A failed call is logged and gives an empty list.
     */
    public List<Users.IdentityProvider> getIdentityProviders() {
        LOGGER.debug("Trying to obtain configured identity providers...");
        try {
            var response = this.wsClient.users().identityProviders();
            return response.getIdentityProvidersList();
        } catch (Exception ex) {
            LOGGER.debug("An error has occurred trying to obtain configured identity providers", ex);
            LOGGER.error("An error has occurred trying to obtain configured identity providers, Reason -> {}", ex.getMessage());
        }
        return new ArrayList<>();
    }

    /**
     * Returns null when the client responds with null. Exceptions from the call are wrapped in
     * SonarQubeException.
     */
    public Users.CurrentWsResponse getCurrentUser() throws SonarQubeException {
        try {
            LOGGER.debug("Trying to obtain current user...");
            var response = this.wsClient.users().current();
            if (response != null) {
                LOGGER.debug("User found ({})", response.getLogin());
                return response;
            }
        } catch (Exception ex) {
            throw new SonarQubeException("An error occurred trying to obtain current user", ex);
        }
        return null;
    }

}
