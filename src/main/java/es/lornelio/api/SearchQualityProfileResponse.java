/*
 * Mutable bean for a quality-profile search result: a list of profiles and one actions object,
 * read and written through plain getters and setters.
 */
package es.lornelio.api;

import java.util.ArrayList;
import java.util.List;

public class SearchQualityProfileResponse {

    /**
     * Defaults to an empty list, so a result with no profiles set reads as empty rather than null.
     * The actions field stays null until it is set.
     */
    private List<SonarQubeQualityProfile> profiles = new ArrayList<>();
    private SonarQubeQualityProfileResponseAction actions;

    public List<SonarQubeQualityProfile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<SonarQubeQualityProfile> profiles) {
        this.profiles = profiles;
    }

    public SonarQubeQualityProfileResponseAction getActions() {
        return actions;
    }

    public void setActions(SonarQubeQualityProfileResponseAction actions) {
        this.actions = actions;
    }
}
