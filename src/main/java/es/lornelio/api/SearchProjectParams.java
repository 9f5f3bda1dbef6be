/*
 * Mutable bean holding the optional parameters of a project search. Every value except the
 * qualifier list is stored as a String, so dates, flags and page numbers pass through unparsed and
 * unchecked. All fields start null except qualifiers, which starts as an empty list.
 */
package es.lornelio.api;

import java.util.ArrayList;
import java.util.List;

public class SearchProjectParams {

    /**
     * Starts as an empty list, so callers can add to getQualifier() without a null check.
     * setQualifier replaces it with whatever list is given, null included.
     */
    private List<String> qualifiers = new ArrayList<>();
    private String visibility;
    private String lastAnalysisBefore;
    private String lastAnalysisAfter;
    /**
     * Kept as text rather than a boolean, so any string or null is stored exactly as given.
     */
    private String onlyProvisioned;
    private String filter;
    /**
     * Page and page size are strings, and no range or number check is made here.
     */
    private String page;
    private String pageSize;

    /**
     * Returns the stored list itself, so a caller's changes to it alter this object's state.
     */
    public List<String> getQualifier() {
        return qualifiers;
    }

    public void setQualifier(List<String> qualifiers) {
        this.qualifiers = qualifiers;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getLastAnalysisBefore() {
        return lastAnalysisBefore;
    }

    public void setLastAnalysisBefore(String lastAnalysisBefore) {
        this.lastAnalysisBefore = lastAnalysisBefore;
    }

    public String getLastAnalysisAfter() {
        return lastAnalysisAfter;
    }

    public void setLastAnalysisAfter(String lastAnalysisAfter) {
        this.lastAnalysisAfter = lastAnalysisAfter;
    }

    public String getOnlyProvisioned() {
        return onlyProvisioned;
    }

    public void setOnlyProvisioned(String onlyProvisioned) {
        this.onlyProvisioned = onlyProvisioned;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }
}
