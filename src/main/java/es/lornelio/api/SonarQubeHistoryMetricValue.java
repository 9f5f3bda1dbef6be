package es.lornelio.api;

/**
 * One dated value in the history of a metric.
 */
public class SonarQubeHistoryMetricValue {

    private String metricKey;
    private String date;
    private String value;

    public String getMetricKey() {
        return metricKey;
    }

    public void setMetricKey(String metricKey) {
        this.metricKey = metricKey;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
