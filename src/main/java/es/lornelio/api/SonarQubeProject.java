/*
 * Holds one SonarQube project or application as a mutable bean whose setters fill it step by step,
 * mixing plain strings with message types from the SonarQube web-service client. Gson reads and
 * writes the non-transient fields by their own names, except branchName, which maps to "branch".
 * Every field stays null until its setter, or Gson, supplies a value.
 */
package es.lornelio.api;

import com.google.gson.annotations.SerializedName;

import es.lornelio.model.SonarQubeQualifier;

import java.util.List;

import org.sonarqube.ws.Components;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.Qualitygates;
import org.sonarqube.ws.Rules;

public class SonarQubeProject {

    private String key;
    private String name;
    private String lastAnalysis;
    private String version;

    /**
     * Status of the project against its quality gate, kept as the client's message type rather
     * than copied into strings.
     */
    private Qualitygates.ProjectStatusResponse.ProjectStatus qualityGate;

    private String url;
    /**
     * The setters for this and the next two lists keep the passed list itself, so later changes by
     * the caller show through the getters.
     */
    private List<SonarQubeMeasure> sonarQubeMeasureList;
    private List<Rules.Rule> ruleList;
    private List<ProjectBranches.Branch> sonarQubeBranchList;
    /**
     * Held apart from the branch list; nothing here checks that it is one of that list's entries.
     */
    private ProjectBranches.Branch mainBranch;
    private String uuid;
    private SonarQubeQualifier sonarQubeQualifier;

    /**
     * Branch of a project inside an application, read by Gson from the "branch" field of
     * api/applications/show.
     */
    @SerializedName("branch")
    private String branchName;

    /**
     * Transient, so Gson and Java serialization both skip this field and tagList; their values
     * live only in memory and are set only through their setters.
     */
    private transient Qualitygates.QualityGate sonarQubeQualityGate;
    private transient Components.Component.Tags tagList;


    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public String getLastAnalysis() {
        return lastAnalysis;
    }

    public void setLastAnalysis(String lastAnalysis) {
        this.lastAnalysis = lastAnalysis;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Qualitygates.ProjectStatusResponse.ProjectStatus getQualityGate() {
        return qualityGate;
    }

    public void setQualityGate(Qualitygates.ProjectStatusResponse.ProjectStatus qualityGate) {
        this.qualityGate = qualityGate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<SonarQubeMeasure> getSonarQubeMeasureList() {
        return sonarQubeMeasureList;
    }

    public void setSonarQubeMeasureList(List<SonarQubeMeasure> sonarQubeMeasureList) {
        this.sonarQubeMeasureList = sonarQubeMeasureList;
    }

    public List<Rules.Rule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<Rules.Rule> ruleList) {
        this.ruleList = ruleList;
    }

    public List<ProjectBranches.Branch> getSonarQubeBranchList() {
        return sonarQubeBranchList;
    }

    public void setSonarQubeBranchList(List<ProjectBranches.Branch> sonarQubeBranchList) {
        this.sonarQubeBranchList = sonarQubeBranchList;
    }

    public ProjectBranches.Branch getMainBranch() {
        return mainBranch;
    }

    public void setMainBranch(ProjectBranches.Branch mainBranch) {
        this.mainBranch = mainBranch;
    }

    public SonarQubeQualifier getSonarQubeQualifier() {
        return sonarQubeQualifier;
    }

    public void setSonarQubeQualifier(SonarQubeQualifier sonarQubeQualifier) {
        this.sonarQubeQualifier = sonarQubeQualifier;
    }

    /**
     * No setter exists, so only Gson fills this by reflection; a project built by hand returns
     * null here.
     */
    public String getBranchName() {
        return branchName;
    }

    public void setSonarQubeQualityGate(Qualitygates.QualityGate sonarQubeQualityGate) {
        this.sonarQubeQualityGate = sonarQubeQualityGate;
    }

    public void setTagList(Components.Component.Tags tagList) {
        this.tagList = tagList;
    }
}
