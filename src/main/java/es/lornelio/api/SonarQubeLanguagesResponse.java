/*
 * Wraps the list of languages from a languages response. The list is null until setLanguages is
 * called.
 */
package es.lornelio.api;

import java.util.List;

public class SonarQubeLanguagesResponse {

    private List<SonarQubeLanguage> languages;

    public List<SonarQubeLanguage> getLanguages() {
        return languages;
    }

    public void setLanguages(List<SonarQubeLanguage> languages) {
        this.languages = languages;
    }

}
