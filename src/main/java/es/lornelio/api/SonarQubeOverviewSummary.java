/*
 * Holds aggregated overview figures for several projects, built from a loosely typed result map by
 * unchecked casts in the constructor. Formatted metric values sit in one map that the measure
 * getters read by fixed metric keys, while ratings and distributions are kept as separate fields
 * returned as they are. Any key missing from the result map leaves its field null.
 */
package es.lornelio.api;

import es.lornelio.exceptions.SonarQubeException;

import java.util.Map;

/**
 * Represents the overview summary obtained from a SonarQube instance
 * It contains an aggregated measures for multiple projects
 */
public class SonarQubeOverviewSummary {

    /**
     * Only field with a setter, so it can be changed after construction.
     */
    private Integer totalProjects;
    /**
     * Formatted metric values keyed by metric key such as "ncloc"; null after the no-argument
     * constructor or when the result map lacks "formattedMeasures", in which case every named
     * measure getter throws NullPointerException.
     */
    private Map<String, String> measures;

    private String sizeRating;
    private String reliabilityRating;
    private String securityRating;
    private String securityReviewRating;
    private String maintainabilityRating;
    private String duplicationsRating;
    private String healthRating;

    /**
     * Distribution maps are stored exactly as received; their keys and values are whatever the
     * result map held.
     */
    private Map<String, String> sizeRatingDistribution;
    private Map<String, String> reliabilityRatingDistribution;
    private Map<String, String> securityRatingDistribution;
    private Map<String, String> securityReviewRatingDistribution;
    private Map<String, String> maintainabilityRatingDistribution;
    private Map<String, String> duplicationsRatingDistribution;
    private Map<String, String> coverageRatingDistribution;
    private Map<String, String> languageDistribution;
    private Map<String, String> healthRatingDistribution;
    private Map<String, String> issuesBySeverityDistribution;

    /**
     * Leaves every field null, so only the plain field getters and getMeasureValueForMetric work
     * until data is set.
     */
    public SonarQubeOverviewSummary() {
    }

    /**
     * A String or Integer entry of the wrong type fails here with ClassCastException, but the Map
     * casts are unchecked, so wrong key or value types only fail later when an entry is read as a
     * String.
     */
    public SonarQubeOverviewSummary(Map<String, Object> results) {

        // Measures come from "formattedMeasures", not from a key named like the field.
        this.measures = (Map<String, String>) results.get("formattedMeasures");
        this.totalProjects = (Integer) results.get("totalProjects");
        this.sizeRating = (String) results.get("sizeRating");
        this.reliabilityRating = (String) results.get("reliabilityRating");
        this.securityRating = (String) results.get("securityRating");
        this.securityReviewRating = (String) results.get("securityReviewRating");
        this.maintainabilityRating = (String) results.get("maintainabilityRating");
        this.duplicationsRating = (String) results.get("duplicationsRating");
        this.healthRating = (String) results.get("healthRating");
        this.sizeRatingDistribution = (Map<String, String>) results.get("sizeRatingDistribution");
        this.reliabilityRatingDistribution = (Map<String, String>) results.get("reliabilityRatingDistribution");
        this.securityRatingDistribution = (Map<String,String>) results.get("securityRatingDistribution");
        this.securityReviewRatingDistribution = (Map<String,String>) results.get("securityReviewRatingDistribution");
        this.maintainabilityRatingDistribution = (Map<String,String>) results.get("maintainabilityRatingDistribution");
        this.duplicationsRatingDistribution = (Map<String,String>) results.get("duplicationsRatingDistribution");
        this.coverageRatingDistribution = (Map<String,String>) results.get("coverageRatingDistribution");
        // These three fields read keys named differently from the fields: "languages",
        // "qualityGateDistribution" and "issues".
        this.languageDistribution = (Map<String, String>) results.get("languages");
        this.healthRatingDistribution = (Map<String, String>) results.get("qualityGateDistribution");
        this.issuesBySeverityDistribution = (Map<String, String>) results.get("issues");
    }

    /**
     * Getters and Setters
     */
    public Integer getTotalProjects() {
        return this.totalProjects;
    }

    public void setTotalProjects(Integer totalProjects) {
        this.totalProjects = totalProjects;
    }

    /**
     * Returns null when the metric key is absent from the measures map, unlike
     * getMeasureValueForMetric.
     */
    public String getNcloc() {
        return measures.get("ncloc");
    }

    public String getBugs() {
        return measures.get("bugs");
    }

    public String getVulnerabilities() {
        return measures.get("vulnerabilities");
    }

    public String getCodeSmells() {
        return measures.get("code_smells");
    }

    public String getSecurityHotspots() {
        return measures.get("security_hotspots");
    }

    public String getDuplicationDensity() {
        return measures.get("duplicated_lines_density");
    }

    public String getCoverage() {
        return measures.get("coverage");
    }

    /**
     * containsKey separates a missing key from one mapped to null: a present key with a null value
     * returns null, while a missing key or a null measures map throws SonarQubeException.
     */
    public String getMeasureValueForMetric(String metricKey) throws SonarQubeException {
        if (this.measures != null && this.measures.containsKey(metricKey)) {
            return this.measures.get(metricKey);
        }
        throw new SonarQubeException("Metric key not found in overview summary measures");
    }

    public String getMaintainabilityRating() {
        return maintainabilityRating;
    }

    public String getSecurityReviewRating() {
        return securityReviewRating;
    }

    public String getSecurityRating() {
        return securityRating;
    }

    public String getReliabilityRating() {
        return reliabilityRating;
    }

    public String getSizeRating() {
        return sizeRating;
    }

    public String getDuplicationsRating() {
        return duplicationsRating;
    }

    public Map<String, String> getSizeRatingDistribution() {
        return sizeRatingDistribution;
    }

    public Map<String, String> getReliabilityRatingDistribution() {
        return reliabilityRatingDistribution;
    }

    public Map<String, String> getSecurityRatingDistribution() {
        return securityRatingDistribution;
    }

    public Map<String, String> getSecurityReviewRatingDistribution() {
        return securityReviewRatingDistribution;
    }

    public Map<String, String> getMaintainabilityRatingDistribution() {
        return maintainabilityRatingDistribution;
    }

    public Map<String, String> getDuplicationsRatingDistribution() {
        return duplicationsRatingDistribution;
    }

    public Map<String, String> getCoverageRatingDistribution() {
        return coverageRatingDistribution;
    }

    /**
     * Scalar rating read from the "healthRating" key.
     */
    public String getHealthRating() {
        return healthRating;
    }

    public Map<String, String> getLanguageDistribution() {
        return languageDistribution;
    }

    /**
     * Filled from the "qualityGateDistribution" entry of the result map.
     */
    public Map<String, String> getHealthRatingDistribution() {
        return healthRatingDistribution;
    }

    public Map<String, String> getIssuesBySeverityDistribution() {
        return issuesBySeverityDistribution;
    }
}
