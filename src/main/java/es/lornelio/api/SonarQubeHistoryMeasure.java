package es.lornelio.api;

import java.util.List;
import java.util.Map;

/**
 * The history of the measures of one component, keyed by metric.
 */
public class SonarQubeHistoryMeasure {

    private String componentKey;
    private Map<String, List<SonarQubeHistoryMetricValue>> historyMetricMapValues;

    public void setComponentKey(String componentKey) {
        this.componentKey = componentKey;
    }

    public void setHistoryMetricMapValues(Map<String, List<SonarQubeHistoryMetricValue>> historyMetricMapValues) {
        // The map is stored by reference, not copied, so later changes to it show here.
        this.historyMetricMapValues = historyMetricMapValues;
    }
}
