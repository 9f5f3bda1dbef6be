/*
 * Declares no members of its own; all its fields come from CommonResponseFields.
 */
package es.lornelio.api;

public class SonarQubeLanguage extends CommonResponseFields {

}
