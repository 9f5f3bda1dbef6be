/*
 * Search response holding paging, organizations and components. Every field starts as an empty
 * object or list, so getters return non-null values until a setter replaces them.
 */
package es.lornelio.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a search response taken from a SonarQube instance
 * It contains information about paging, organizations and components
 */
public class SonarQubeSearchProjectsResponse {
    private SonarQubePaging paging = new SonarQubePaging();
    private List<SonarCloudOrganization> organizations = new ArrayList<>();
    /**
     * Setters store the given reference directly, so callers share and may mutate the same list.
     */
    private List<SonarQubeComponent> components = new ArrayList<>();

    public SonarQubePaging getPaging() {
        return paging;
    }

    public void setPaging(SonarQubePaging paging) {
        this.paging = paging;
    }

    public List<SonarCloudOrganization> getOrganizations() {
        return organizations;
    }

    public void setOrganizations(List<SonarCloudOrganization> organizations) {
        this.organizations = organizations;
    }

    public List<SonarQubeComponent> getComponents() {
        return components;
    }

    public void setComponents(List<SonarQubeComponent> components) {
        this.components = components;
    }


}
