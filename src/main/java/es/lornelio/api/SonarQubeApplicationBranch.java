package es.lornelio.api;

/**
 * One branch of an application as listed by api/applications/show.
 */
public class SonarQubeApplicationBranch {

    private String name;
    private boolean isMain;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean isMain) {
        this.isMain = isMain;
    }
}
