/*
 * One facet entry: a value string and the number of items that carry it, counted as a long.
 */
package es.lornelio.api;

public class SonarFacetValue {

    private String val;
    private long count;

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
