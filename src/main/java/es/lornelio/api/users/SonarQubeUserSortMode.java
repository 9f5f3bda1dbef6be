/*
 * Lists the fields a user search can sort by; the user filters default to NONE.
 */
package es.lornelio.api.users;

public enum SonarQubeUserSortMode {

	LOGIN, NAME, EXTERNAL_IDENTITY, PROVIDER, NONE
}
