package es.lornelio.api;

import java.util.List;

/**
 * One page of api/metrics/search: the metric definitions and the paging figures.
 */
public class MetricResponse {

    /**
     * Values are kept as received; this class does no paging arithmetic itself.
     */
    private List<Metric> metrics;
    private int total;
    private int ps;

    public List<Metric> getMetrics() {
        return metrics;
    }

    public int getTotal() {
        return total;
    }

    public int getPs() {
        return ps;
    }
}
