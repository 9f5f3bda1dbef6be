/*
 * Bean pairing paging information with the list of components returned by a component search.
 */
package es.lornelio.api;

import java.util.List;

public class SonarCloudComponentsSearchResponse {

    private SonarQubePaging paging;

    /**
     * Has no default, so getComponents returns null until setComponents is called.
     */
    private List<SonarCloudComponent> components;

    public SonarQubePaging getPaging() {
        return paging;
    }

    public void setPaging(SonarQubePaging paging) {
        this.paging = paging;
    }


    public List<SonarCloudComponent> getComponents() {
        return components;
    }

    public void setComponents(List<SonarCloudComponent> components) {
        this.components = components;
    }
}
