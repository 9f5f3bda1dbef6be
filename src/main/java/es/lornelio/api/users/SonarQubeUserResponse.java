/*
 * Holds one page of user search results: the list of users, which starts empty rather than null,
 * and the paging data returned with it.
 */
package es.lornelio.api.users;

import es.lornelio.api.SonarQubePaging;

import java.util.ArrayList;
import java.util.List;

public class SonarQubeUserResponse {

	private List<SonarQubeUser> users = new ArrayList<>();

	private SonarQubePaging paging;

	public List<SonarQubeUser> getUsers() {
		return users;
	}

	public void setUsers(List<SonarQubeUser> users) {
		this.users = users;
	}

	public SonarQubePaging getPaging() {
		return paging;
	}

	public void setPaging(SonarQubePaging paging) {
		this.paging = paging;
	}
}
