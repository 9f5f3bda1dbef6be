package es.lornelio.api;

import java.util.List;

/**
 * The measures of one component: its key, its name and its list of metric values.
 */
public class SonarQubeMeasure {

    private String componentKey;
    private String componentName;
    private List<SonarQubeMetric> sonarQubeMetricList;

    public void setComponentKey(String componentKey) {
        this.componentKey = componentKey;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * The component name under which the measures are logged.
     */
    public String getName() {
        // Returns componentName; the component key has a setter but no getter.
        return componentName;
    }

    public List<SonarQubeMetric> getSonarQubeMetricList() {
        // Returns the stored list itself, so changes made by callers alter this measure.
        return sonarQubeMetricList;
    }

    public void setSonarQubeMetricList(List<SonarQubeMetric> sonarQubeMetricList) {
        this.sonarQubeMetricList = sonarQubeMetricList;
    }
}
