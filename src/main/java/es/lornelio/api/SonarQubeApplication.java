/*
 * Data holder for an application entry that extends the project type with its member projects,
 * branches, an application-level quality gate and tag strings. Every accessor reads or replaces
 * the stored reference without copying or checking it.
 */
package es.lornelio.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SonarQubeApplication extends SonarQubeProject {

  private List<SonarQubeProject> projects;

  private List<SonarQubeApplicationBranch> branches;

  private SonarQubeApplicationQualityGate applicationQualityGate;

  /**
   * Gson reads and writes this list under the JSON name tags, so the Java field name differs from
   * the wire name.
   */
  @SerializedName("tags")
  private List<String> tagsList;

  public List<SonarQubeProject> getProjects() {
    return projects;
  }

  public void setProjects(List<SonarQubeProject> projects) {
    this.projects = projects;
  }

  public List<SonarQubeApplicationBranch> getBranches() {
    return branches;
  }

  public void setBranches(List<SonarQubeApplicationBranch> branches) {
    this.branches = branches;
  }

  public List<String> getTagsList() {
    return tagsList;
  }

  public void setTagsList(List<String> tagsList) {
    this.tagsList = tagsList;
  }

  public SonarQubeApplicationQualityGate getApplicationQualityGate() {
    return applicationQualityGate;
  }

  public void setApplicationQualityGate(SonarQubeApplicationQualityGate applicationQualityGate) {
    this.applicationQualityGate = applicationQualityGate;
  }
}
