package es.lornelio.api;

import java.util.List;

/**
 * One page of api/metrics/search: the metric definitions and the paging figures.
 */
public class MetricResponse {

    private List<Metric> metrics;
    private int total;
    private int p;
    private int ps;

    public List<Metric> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<Metric> metrics) {
        this.metrics = metrics;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getP() {
        return p;
    }

    public void setP(int p) {
        this.p = p;
    }

    public int getPs() {
        return ps;
    }

    public void setPs(int ps) {
        this.ps = ps;
    }
}
