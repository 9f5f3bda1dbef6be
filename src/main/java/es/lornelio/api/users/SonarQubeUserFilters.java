package es.lornelio.api.users;

/**
 * Search filters for users, holding every value as set with no validation; page size is a string
 * and starts at "50".
 */
public class SonarQubeUserFilters {

	private String login;

	private String externalIdentity;

	private String externalProvider;

	private String pageSize = "50"; // --> Default page size

	/**
	 * NONE is the default, so no sort field is implied until a caller picks one.
	 */
	private SonarQubeUserSortMode sort = SonarQubeUserSortMode.NONE;

	/**
	 * Direction starts as ASC even when the sort mode is NONE.
	 */
	private SonarQubeUserSortDirection sortDirection = SonarQubeUserSortDirection.ASC;

	/**
	 * To receive the user with the exact login.
	 */
	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * To receive the user with the exact external identity
	 */
	public String getExternalIdentity() {
		return externalIdentity;
	}

	public void setExternalIdentity(String externalIdentity) {
		this.externalIdentity = externalIdentity;
	}

	/**
	 * To filter users by external provider
	 */
	public String getExternalProvider() {
		return externalProvider;
	}

	public void setExternalProvider(String externalProvider) {
		this.externalProvider = externalProvider;
	}

	/**
	 * Page size.
	 */
	public String getPageSize() {
		return pageSize;
	}

	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Sort the results by field
	 */
	public SonarQubeUserSortMode getSort() {
		return sort;
	}

	public void setSort(SonarQubeUserSortMode sort) {
		this.sort = sort;
	}

	/**
	 * Ascending or descending sort
	 */
	public SonarQubeUserSortDirection getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(SonarQubeUserSortDirection sortDirection) {
		this.sortDirection = sortDirection;
	}
}
