/*
 * Holds hotspot groupings in several parallel shapes: a list and a string-keyed map of
 * per-category entries, separate lists and maps for low, medium and high levels, and two
 * string-to-Long maps. No method derives one field from another. Each setter stores the given
 * reference and each getter returns it, so every field is null until set. Keeping the views
 * consistent with each other is up to the caller that fills them.
 */
package es.lornelio.api;

import java.util.List;
import java.util.Map;

public class SonarQubeHotspotsBreakdown {

  private List<SonarQubeHotspotsPerCategory> sonarQubeHotspotsPerCategoriesByPriority;
  /**
   * Each string key maps to its own list of per-category entries; nothing here checks that these
   * lists match the flat list above.
   */
  private Map<String, List<SonarQubeHotspotsPerCategory>> sonarQubeHotspotsPerCategoriesByPriorityMap;

  /**
   * The three level lists are separate fields, not views filtered from the flat list, so updating
   * one leaves the others and the flat list unchanged.
   */
  private List<SonarQubeHotspotsPerCategory> lowHotspotsPerCategoryList;
  private List<SonarQubeHotspotsPerCategory> mediumHotspotsPerCategoryList;
  private List<SonarQubeHotspotsPerCategory> highHotspotsPerCategoryList;

  /**
   * Same map shape as the by-priority map, one map per level; since references are shared, later
   * changes to a map the caller passed in show through the getter.
   */
  private Map<String, List<SonarQubeHotspotsPerCategory>> lowSecurityHotspotPerCategory;
  private Map<String, List<SonarQubeHotspotsPerCategory>> mediumSecurityHotspotPerCategory;
  private Map<String, List<SonarQubeHotspotsPerCategory>> highSecurityHotspotPerCategory;

   /**
    * Both maps pair a string key with a Long value; Map.get gives null for a missing key, not
    * zero, unlike the count getter in the per-rule type.
    */
   private Map<String, Long> categories;
  private Map<String, Long> priorities;

  public List<SonarQubeHotspotsPerCategory> getSonarQubeHotspotsPerCategoriesByPriority() {
    return sonarQubeHotspotsPerCategoriesByPriority;
  }

  public void setSonarQubeHotspotsPerCategoriesByPriority(
      List<SonarQubeHotspotsPerCategory> sonarQubeHotspotsPerCategoriesByPriority) {
    this.sonarQubeHotspotsPerCategoriesByPriority = sonarQubeHotspotsPerCategoriesByPriority;
  }

  public Map<String, List<SonarQubeHotspotsPerCategory>> getSonarQubeHotspotsPerCategoriesByPriorityMap() {
    return sonarQubeHotspotsPerCategoriesByPriorityMap;
  }

  public void setSonarQubeHotspotsPerCategoriesByPriorityMap(
      Map<String, List<SonarQubeHotspotsPerCategory>> sonarQubeHotspotsPerCategoriesByPriorityMap) {
    this.sonarQubeHotspotsPerCategoriesByPriorityMap = sonarQubeHotspotsPerCategoriesByPriorityMap;
  }

  public List<SonarQubeHotspotsPerCategory> getLowHotspotsPerCategoryList() {
    return lowHotspotsPerCategoryList;
  }

  public void setLowHotspotsPerCategoryList(
      List<SonarQubeHotspotsPerCategory> lowHotspotsPerCategoryList) {
    this.lowHotspotsPerCategoryList = lowHotspotsPerCategoryList;
  }

  public List<SonarQubeHotspotsPerCategory> getMediumHotspotsPerCategoryList() {
    return mediumHotspotsPerCategoryList;
  }

  public void setMediumHotspotsPerCategoryList(
      List<SonarQubeHotspotsPerCategory> mediumHotspotsPerCategoryList) {
    this.mediumHotspotsPerCategoryList = mediumHotspotsPerCategoryList;
  }

  public List<SonarQubeHotspotsPerCategory> getHighHotspotsPerCategoryList() {
    return highHotspotsPerCategoryList;
  }

  public void setHighHotspotsPerCategoryList(
      List<SonarQubeHotspotsPerCategory> highHotspotsPerCategoryList) {
    this.highHotspotsPerCategoryList = highHotspotsPerCategoryList;
  }

  public Map<String, List<SonarQubeHotspotsPerCategory>> getLowSecurityHotspotPerCategory() {
    return lowSecurityHotspotPerCategory;
  }

  public void setLowSecurityHotspotPerCategory(
      Map<String, List<SonarQubeHotspotsPerCategory>> lowSecurityHotspotPerCategory) {
    this.lowSecurityHotspotPerCategory = lowSecurityHotspotPerCategory;
  }

  public Map<String, List<SonarQubeHotspotsPerCategory>> getMediumSecurityHotspotPerCategory() {
    return mediumSecurityHotspotPerCategory;
  }

  public void setMediumSecurityHotspotPerCategory(
      Map<String, List<SonarQubeHotspotsPerCategory>> mediumSecurityHotspotPerCategory) {
    this.mediumSecurityHotspotPerCategory = mediumSecurityHotspotPerCategory;
  }

  public Map<String, List<SonarQubeHotspotsPerCategory>> getHighSecurityHotspotPerCategory() {
    return highSecurityHotspotPerCategory;
  }

  public void setHighSecurityHotspotPerCategory(
      Map<String, List<SonarQubeHotspotsPerCategory>> highSecurityHotspotPerCategory) {
    this.highSecurityHotspotPerCategory = highSecurityHotspotPerCategory;
  }

  /**
   * Returns the live map, not a copy, so edits made by the caller change this object's state.
   */
  public Map<String, Long> getCategories() {
    return categories;
  }

  public void setCategories(Map<String, Long> categories) {
    this.categories = categories;
  }

  public Map<String, Long> getPriorities() {
    return priorities;
  }

  public void setPriorities(Map<String, Long> priorities) {
    this.priorities = priorities;
  }

}
