/*
 * Declares nothing itself; every field comes from CommonResponseFields.
 */
package es.lornelio.api;

public class SonarCloudOrganization extends CommonResponseFields {

}
