package es.lornelio.api;

/**
 * Body of api/components/app; only the component uuid is read.
 */
public class SonarQubeAppResponse {

    /**
     * Other fields of the response body are not mapped by this class.
     */
    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
