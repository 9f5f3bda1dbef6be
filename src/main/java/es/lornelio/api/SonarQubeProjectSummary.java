/*
 * Flattens one project's metric map and detail map into named string fields, keeping the full
 * metric map for lookup by key. The three-argument constructor copies values out of the maps. The
 * no-argument constructor leaves every field null, including the language map, so instances built
 * that way rely on setters. Metric values stay strings as received, and later setters neither
 * update the stored map nor read from it.
 */
package es.lornelio.api;

import es.lornelio.exceptions.SonarQubeException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SonarQubeProjectSummary {
  /**
   * Raw map from metric key to value; getMeasureValueForMetric reads from it, while the named
   * fields keep the values copied at construction.
   */
  private Map<String, String> measures;
  private String key;
  private String name;
  private String lastAnalysis;
  private String url;

  private String ncloc;
  private String bugs;
  private String vulnerabilities;
  private String codeSmells;
  private String securityHotspots;
  private String duplicationsDensity;
  private String coverage;

  /**
   * Rating fields hold the metric's string value as found in the map, with no conversion.
   */
  private String reliabilityRating;
  private String securityRating;
  private String securityReviewRating;
  private String maintainabilityRating;

  private String sizeRating;
  private String duplicationsRating;
  private String healthRating;

  private String alertStatus;

  private Map<String, String> languageDistribution;

  /**
   * The history measure and the three history lists are never filled by the constructor and stay
   * null until their setters run.
   */
  private SonarQubeHistoryMeasure sonarQubeHistoryMeasure;

  private List<SonarQubeHistoryMetricValue> bugsHistoryValues;
  private List<SonarQubeHistoryMetricValue> vulnerabilitiesHistoryValues;
  private List<SonarQubeHistoryMetricValue> codeSmellsHistoryValues;

  public SonarQubeProjectSummary() {}

  /**
   * Both maps must be non-null, since each is read with get right away; a key missing from either
   * map leaves its field null rather than failing.
   */
  public SonarQubeProjectSummary(String key, Map<String, String> measures,
      Map<String, String> details) {
    this.key = key;
    // Name and last analysis come from details under the keys name and date; all other fields come
    // from measures.
    this.name = details.get("name");
    this.lastAnalysis = details.get("date");

    // Keeps the caller's map itself, so later edits to that map change what
    // getMeasureValueForMetric returns but not the fields set below.
    this.measures = measures;
    this.ncloc = measures.get("ncloc");
    this.bugs = measures.get("bugs");
    this.vulnerabilities = measures.get("vulnerabilities");
    this.codeSmells = measures.get("code_smells");
    this.securityHotspots = measures.get("security_hotspots");
    // Duplication density is read from the key duplications, and the maintainability rating below
    // is read from sqale_rating.
    this.duplicationsDensity = measures.get("duplications");
    this.coverage = measures.get("coverage");

    this.reliabilityRating = measures.get("reliability_rating");
    this.maintainabilityRating = measures.get("sqale_rating");
    this.securityRating = measures.get("security_rating");
    this.securityReviewRating = measures.get("security_review_rating");

    // These three ratings use camel-case keys, so they are found only if whoever fills the map
    // writes them under exactly these names.
    this.sizeRating = measures.get("sizeRating");
    this.duplicationsRating = measures.get("duplicationsRating");
    this.healthRating = measures.get("healthRating");

    this.alertStatus = measures.get("alert_status");

    // The language map starts empty only on this path; url is not set here and stays null until
    // setUrl is called.
    languageDistribution = new HashMap<>();

  }

  public Map<String, String> getMeasures() {
    return measures;
  }

  public void setMeasures(Map<String, String> measures) {
    this.measures = measures;
  }

  /**
   * Returns the stored value when the key is present, even if that value is null; throws
   * SonarQubeException when measures is null or lacks the key, so callers get a checked failure
   * instead of null.
   */
  public String getMeasureValueForMetric(String metricKey) throws SonarQubeException {
    if (measures != null && measures.containsKey(metricKey)) {
      return measures.get(metricKey);
    } else {
      throw new SonarQubeException("Metric key not found in project summary measures");
    }
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns an empty string unchanged and otherwise its first ten characters, so a 24-character
   * timestamp yields its first 10; the stored value must be non-null and either empty or at least
   * ten characters long, or String throws.
   */
  public String getLastAnalysis() {
    return this.lastAnalysis.isEmpty() ? this.lastAnalysis : this.lastAnalysis.substring(0, 10);
  }

  /**
   * Stores the full string; trimming to ten characters happens only on read.
   */
  public void setLastAnalysis(String lastAnalysis) {
    this.lastAnalysis = lastAnalysis;
  }

  public String getNcloc() {
    return ncloc;
  }

  public void setNcloc(String ncloc) {
    this.ncloc = ncloc;
  }

  public String getBugs() {
    return bugs;
  }

  public void setBugs(String bugs) {
    this.bugs = bugs;
  }

  public String getVulnerabilities() {
    return vulnerabilities;
  }

  public void setVulnerabilities(String vulnerabilities) {
    this.vulnerabilities = vulnerabilities;
  }

  public String getCodeSmells() {
    return codeSmells;
  }

  public void setCodeSmells(String codeSmells) {
    this.codeSmells = codeSmells;
  }

  public String getSecurityHotspots() {
    return securityHotspots;
  }

  public void setSecurityHotspots(String securityHotspots) {
    this.securityHotspots = securityHotspots;
  }

  public String getDuplicationsDensity() {
    return duplicationsDensity;
  }

  public void setDuplicationsDensity(String duplicationsDensity) {
    this.duplicationsDensity = duplicationsDensity;
  }

  public String getCoverage() {
    return coverage;
  }

  public void setCoverage(String coverage) {
    this.coverage = coverage;
  }

  public String getReliabilityRating() {
    return reliabilityRating;
  }

  public void setReliabilityRating(String reliabilityRating) {
    this.reliabilityRating = reliabilityRating;
  }

  public String getSecurityRating() {
    return securityRating;
  }

  public void setSecurityRating(String securityRating) {
    this.securityRating = securityRating;
  }

  public String getSecurityReviewRating() {
    return securityReviewRating;
  }

  public void setSecurityReviewRating(String securityReviewRating) {
    this.securityReviewRating = securityReviewRating;
  }

  public String getMaintainabilityRating() {
    return maintainabilityRating;
  }

  public void setMaintainabilityRating(String maintainabilityRating) {
    this.maintainabilityRating = maintainabilityRating;
  }

  public String getSizeRating() {
    return sizeRating;
  }

  public void setSizeRating(String sizeRating) {
    this.sizeRating = sizeRating;
  }

  public String getDuplicationsRating() {
    return duplicationsRating;
  }

  public void setDuplicationsRating(String duplicationsRating) {
    this.duplicationsRating = duplicationsRating;
  }

  public String getHealthRating() {
    return healthRating;
  }

  public void setHealthRating(String healthRating) {
    this.healthRating = healthRating;
  }

  public String getAlertStatus() {
    return alertStatus;
  }

  public void setAlertStatus(String alertStatus) {
    this.alertStatus = alertStatus;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Returns the live map, so callers can add entries to it directly when the constructor created
   * it.
   */
  public Map<String, String> getLanguageDistribution() {
    return languageDistribution;
  }

  public void setLanguageDistribution(Map<String, String> languageDistribution) {
    this.languageDistribution = languageDistribution;
  }

  public SonarQubeHistoryMeasure getSonarQubeHistoryMeasure() {
    return sonarQubeHistoryMeasure;
  }

  public void setSonarQubeHistoryMeasure(SonarQubeHistoryMeasure sonarQubeHistoryMeasure) {
    this.sonarQubeHistoryMeasure = sonarQubeHistoryMeasure;
  }

  public List<SonarQubeHistoryMetricValue> getBugsHistoryValues() {
    return bugsHistoryValues;
  }

  public void setBugsHistoryValues(
      List<SonarQubeHistoryMetricValue> bugsHistoryValues) {
    this.bugsHistoryValues = bugsHistoryValues;
  }

  public List<SonarQubeHistoryMetricValue> getVulnerabilitiesHistoryValues() {
    return vulnerabilitiesHistoryValues;
  }

  public void setVulnerabilitiesHistoryValues(
      List<SonarQubeHistoryMetricValue> vulnerabilitiesHistoryValues) {
    this.vulnerabilitiesHistoryValues = vulnerabilitiesHistoryValues;
  }

  public List<SonarQubeHistoryMetricValue> getCodeSmellsHistoryValues() {
    return codeSmellsHistoryValues;
  }

  public void setCodeSmellsHistoryValues(
      List<SonarQubeHistoryMetricValue> codeSmellsHistoryValues) {
    this.codeSmellsHistoryValues = codeSmellsHistoryValues;
  }
}
