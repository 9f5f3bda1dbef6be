package es.lornelio.api;

/**
 * One branch of an application as listed by api/applications/show.
 */
public class SonarQubeApplicationBranch {

    private String name;
    /**
     * As a primitive, isMain is false unless set, never null.
     */
    private boolean isMain;
}
