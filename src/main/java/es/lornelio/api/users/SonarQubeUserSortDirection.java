/*
 * Chooses ascending or descending order when user search results are sorted.
 */
package es.lornelio.api.users;

public enum SonarQubeUserSortDirection {

	ASC, DESC
}
