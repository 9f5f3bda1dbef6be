package es.lornelio.api;

/**
 * One metric definition of api/metrics/search.
 */
public class Metric {

    /**
     * Only getters here; nothing in this class assigns key or type.
     */
    private String key;
    private String type;

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }
}
