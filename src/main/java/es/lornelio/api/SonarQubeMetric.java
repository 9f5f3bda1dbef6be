package es.lornelio.api;

/**
 * One metric value of a component, already formatted for display in the user locale.
 */
public class SonarQubeMetric {

    private String key;
    private String type;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * This is display text whose separators depend on the locale, so it may not parse as a plain
     * number.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
