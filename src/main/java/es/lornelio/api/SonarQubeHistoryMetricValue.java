package es.lornelio.api;

/**
 * One dated value in the history of a metric.
 */
public class SonarQubeHistoryMetricValue {

    private String metricKey;
    /**
     * Date and value stay unparsed text; no format is checked when they are set.
     */
    private String date;
    private String value;

    public void setMetricKey(String metricKey) {
        this.metricKey = metricKey;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
