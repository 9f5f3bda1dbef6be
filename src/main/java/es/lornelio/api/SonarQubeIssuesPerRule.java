/*
 * Groups the issues raised by one rule. Rule key, message, type, status, language and severity use
 * the generated web-service protobuf types and sit alongside the matching issues, their keys, a
 * link and a count. Every accessor stores or returns fields as given, except the count getter,
 * which turns a missing count into zero.
 */
package es.lornelio.api;

import java.util.List;

import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues;

public class SonarQubeIssuesPerRule {
  private Common.Severity severity;
  private String ruleMessage;
  private String ruleKey;
  private Common.RuleType ruleType;
  private String ruleLanguage;
  private String ruleLanguageName;
  private Common.RuleStatus ruleStatus;
  /**
   * The issue list, key list and count are separate fields; nothing keeps the count equal to the
   * size of either list.
   */
  private List<Issues.Issue> issueList;
  private List<String> issuesKeysList;
  private String issuesUrl;
  private Long issueCount;

  public Common.Severity getSeverity() {
    return severity;
  }

  public void setSeverity(Common.Severity severity) {
    this.severity = severity;
  }

  public String getRuleMessage() {
    return ruleMessage;
  }

  public void setRuleMessage(String ruleMessage) {
    this.ruleMessage = ruleMessage;
  }

  public String getRuleKey() {
    return ruleKey;
  }

  public void setRuleKey(String ruleKey) {
    this.ruleKey = ruleKey;
  }

  public Common.RuleType getRuleType() {
    return ruleType;
  }

  public void setRuleType(Common.RuleType ruleType) {
    this.ruleType = ruleType;
  }

  public String getRuleLanguage() {
    return ruleLanguage;
  }

  public void setRuleLanguage(String ruleLanguage) {
    this.ruleLanguage = ruleLanguage;
  }

  public String getRuleLanguageName() {
    return ruleLanguageName;
  }

  public void setRuleLanguageName(String ruleLanguageName) {
    this.ruleLanguageName = ruleLanguageName;
  }

  public Common.RuleStatus getRuleStatus() {
    return ruleStatus;
  }

  public void setRuleStatus(Common.RuleStatus ruleStatus) {
    this.ruleStatus = ruleStatus;
  }

  public List<Issues.Issue> getIssueList() {
    return issueList;
  }

  public void setIssueList(List<Issues.Issue> issueList) {
    this.issueList = issueList;
  }

  /**
   * Returns the link string as set; it is not built from the rule key or the issue keys.
   */
  public String getIssuesUrl() {
    return issuesUrl;
  }

  public List<String> getIssuesKeysList() {
    return issuesKeysList;
  }

  public void setIssuesKeysList(List<String> issuesKeysList) {
    this.issuesKeysList = issuesKeysList;
  }

  public void setIssuesUrl(String issuesUrl) {
    this.issuesUrl = issuesUrl;
  }

  /**
   * Lazily replaces a null count with 0 and stores it, so callers never see null; after
   * setIssueCount(null), the next call returns 0 and writes 0 back.
   */
  public Long getIssueCount() {
    if (null == issueCount) {
      issueCount = 0L;
    }
    return issueCount;
  }

  public void setIssueCount(Long issueCount) {
    this.issueCount = issueCount;
  }
}
