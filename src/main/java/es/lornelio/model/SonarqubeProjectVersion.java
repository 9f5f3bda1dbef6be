/*
 * Mutable holder for a project version and its analysis date, kept as raw strings without parsing;
 * the fields are package-private, so same-package code can bypass the accessors.
 */
package es.lornelio.model;

public class SonarqubeProjectVersion {
	String projectVersion;
	String analysisDate;

	public String getProjectVersion() {
		return projectVersion;
	}

	public void setProjectVersion(String projectVersion) {
		this.projectVersion = projectVersion;
	}

	public String getAnalysisDate() {
		return analysisDate;
	}

	public void setAnalysisDate(String analysisDate) {
		this.analysisDate = analysisDate;
	}
}
