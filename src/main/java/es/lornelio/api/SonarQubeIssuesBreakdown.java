/*
 * Holds the results of splitting a set of SonarQube issues into groups, as a plain mutable bean
 * with a no-argument constructor and a getter and setter for every field. The class computes
 * nothing itself: other code fills the lists, maps and counters through the setters, or by adding
 * to the collections the getters return, and readers then fetch them. Fields come in parallel
 * families, one per severity name (blocker, critical, major, minor, info) crossed with bugs,
 * vulnerabilities and code smells, each held as raw issues, String-to-Long tallies, per-rule
 * summary lists and a Long total. Getters for list fields and for the rule object map create an
 * empty collection on first call, while getters for the Map<String, Long> fields and the Long
 * totals return null until set.
 */
package es.lornelio.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonarqube.ws.Common.Rule;
import org.sonarqube.ws.Issues.Issue;

/**
 * Two null policies sit side by side here, and callers must know which one applies. A lazily
 * creating getter never returns null, because it stores a new empty collection before returning,
 * while a plain getter hands back whatever was last set, null included. Turning a plain getter
 * into a lazy one, or the reverse, changes what callers that skip null checks will see.
 */
public class SonarQubeIssuesBreakdown {

    /**
     * Per-rule summaries kept under the name "by size". This class stores the list in whatever
     * order the caller built it and never sorts it, so any size ordering must come from the code
     * that fills it.
     */
    private List<SonarQubeIssuesPerRule> sonarQubeIssuesPerRuleBySize;


    /**
     * Per-rule summaries kept under the name "by severity"; as with the list above, order and
     * contents are entirely up to the filling code.
     */
    private List<SonarQubeIssuesPerRule> sonarQubeIssuesPerRuleBySeverity;

    /**
     * The full set of issues the breakdown is built from. Nothing here keeps it in step with the
     * per-severity lists below, so an issue added here appears in a group list only if the filler
     * also adds it there.
     */
    private List<Issue> issueList;

    /**
     * String keys kept alongside the issue list. They are not derived from issueList, so their
     * count and order match it only if the filler keeps them so.
     */
    private List<String> issuesKeysList;

    /**
     * Rule objects keyed by String, typed as the web service Common.Rule message. The lazily built
     * HashMap holds one value per key, so putting a second rule under an existing key replaces the
     * first.
     */
    private Map<String, Rule> rulesObjects;

    /**
     * Per-severity tallies keyed by String with Long values. Unlike the lists, the five maps from
     * here to infoRules start null and stay null until a setter is called, so readers need a null
     * check before iterating or calling get.
     */
    private Map<String, Long> blockerRules;

    private Map<String, Long> criticalRules;

    private Map<String, Long> majorRules;

    private Map<String, Long> minorRules;

    private Map<String, Long> infoRules;

    /**
     * Blocker tallies split three ways by issue type name. Nothing checks that, for one key, the
     * bug, vulnerability and code smell values add up to the value in blockerRules; that sum holds
     * only if the filling code makes it hold.
     */
    private Map<String, Long> blockerBugsRules;

    private Map<String, Long> blockerVulnerabilitiesRules;

    private Map<String, Long> blockerCodeSmellsRules;


    /**
     * List counterparts of the three blocker maps above; like every SonarQubeIssuesPerRule list in
     * this class, they come back empty rather than null from their getters.
     */
    private List<SonarQubeIssuesPerRule> blockerSonarQubeBugsIssuesPerRule;

    private List<SonarQubeIssuesPerRule> blockerSonarQubeVulnerabilitiesIssuesPerRule;

    private List<SonarQubeIssuesPerRule> blockerSonarQubeCodeSmellsIssuesPerRule;


    /**
     * Critical tallies by type, following the same null-until-set rule as the blocker maps.
     */
    private Map<String, Long> criticalBugsRules;

    private Map<String, Long> criticalVulnerabilitiesRules;

    private Map<String, Long> criticalCodeSmellsRules;


    /**
     * Critical per-rule summary lists by type, created empty on first read.
     */
    private List<SonarQubeIssuesPerRule> criticalSonarQubeBugsIssuesPerRule;

    private List<SonarQubeIssuesPerRule> criticalSonarQubeVulnerabilitiesIssuesPerRule;

    private List<SonarQubeIssuesPerRule> criticalSonarQubeCodeSmellsIssuesPerRule;


    /**
     * Major tallies by type; each stays null until its setter runs.
     */
    private Map<String, Long> majorBugsRules;

    private Map<String, Long> majorVulnerabilitiesRules;

    private Map<String, Long> majorCodeSmellsRules;


    /**
     * Major per-rule summary lists by type, created empty on first read.
     */
    private List<SonarQubeIssuesPerRule> majorSonarQubeBugsIssuesPerRule;

    private List<SonarQubeIssuesPerRule> majorSonarQubeVulnerabilitiesIssuesPerRule;

    private List<SonarQubeIssuesPerRule> majorSonarQubeCodeSmellsIssuesPerRule;


    /**
     * Minor tallies by type, null until set.
     */
    private Map<String, Long> minorBugsRules;

    private Map<String, Long> minorVulnerabilitiesRules;

    private Map<String, Long> minorCodeSmellsRules;


    /**
     * Minor per-rule summary lists by type, never null once read.
     */
    private List<SonarQubeIssuesPerRule> minorSonarQubeBugsIssuesPerRule;

    private List<SonarQubeIssuesPerRule> minorSonarQubeVulnerabilitiesIssuesPerRule;

    private List<SonarQubeIssuesPerRule> minorSonarQubeCodeSmellsIssuesPerRule;


    /**
     * Info tallies by type, null until set.
     */
    private Map<String, Long> infoBugsRules;

    private Map<String, Long> infoVulnerabilitiesRules;

    private Map<String, Long> infoCodeSmellsRules;


    /**
     * Info per-rule summary lists by type, created empty on first read.
     */
    private List<SonarQubeIssuesPerRule> infoSonarQubeBugsIssuesPerRule;

    private List<SonarQubeIssuesPerRule> infoSonarQubeVulnerabilitiesIssuesPerRule;

    private List<SonarQubeIssuesPerRule> infoSonarQubeCodeSmellsIssuesPerRule;


    /**
     * Raw issues grouped by severity name. Each list is created empty on first get and the getter
     * returns that same list object on every later call, so code may fill a group with
     * getBlockerIssues().add(issue) and the change stays visible to every reader of this instance.
     */
    private List<Issue> blockerIssues;

    private List<Issue> criticalIssues;

    private List<Issue> majorIssues;

    private List<Issue> minorIssues;

    private List<Issue> infoIssues;


    /**
     * Raw blocker issues split by type. One issue may sit in several lists at once, for example in
     * issueList, blockerIssues and blockerBugsIssues, since each list holds its own references and
     * nothing here removes duplicates.
     */
    private List<Issue> blockerBugsIssues;

    private List<Issue> blockerVulnerabilitiesIssues;

    private List<Issue> blockerCodeSmellsIssues;


    /**
     * Raw critical issues by type, each list lazily created.
     */
    private List<Issue> criticalBugsIssues;

    private List<Issue> criticalVulnerabilitiesIssues;

    private List<Issue> criticalCodeSmellsIssues;


    /**
     * Raw major issues by type, each list lazily created.
     */
    private List<Issue> majorBugsIssues;

    private List<Issue> majorVulnerabilitiesIssues;

    private List<Issue> majorCodeSmellsIssues;


    /**
     * Raw minor issues by type, each list lazily created.
     */
    private List<Issue> minorBugsIssues;

    private List<Issue> minorVulnerabilitiesIssues;

    private List<Issue> minorCodeSmellsIssues;


    /**
     * Raw info issues by type, each list lazily created.
     */
    private List<Issue> infoBugsIssues;

    private List<Issue> infoVulnerabilitiesIssues;

    private List<Issue> infoCodeSmellsIssues;

    /**
     * Overall counter held as a boxed Long and kept apart from the collections: setting issueList
     * does not update it, so it can differ from getIssueList().size() if the filler sets one and
     * not the other.
     */
    private Long totalIssuesCount;

    /**
     * Count of rules, separate from rulesObjects, whose size may differ unless the filler keeps
     * the two equal.
     */
    private Long totalRulesCount;

    /**
     * Per-severity totals. Each is null until set; unboxing a null one, as in long n =
     * getTotalBlockerIssues(), throws NullPointerException, so a reader that may see an unfilled
     * total has to check for null first.
     */
    private Long totalBlockerIssues;

    private Long totalCriticalIssues;

    private Long totalMajorIssues;

    private Long totalMinorIssues;

    private Long totalInfoIssues;

    /**
     * Per-severity, per-type totals in the same fifteen-way grid as the issue lists and tallies
     * above. Worked case: a filler that sets these from list sizes of 3 blocker bugs, 1 blocker
     * vulnerability and 2 blocker code smells gets 3, 1 and 2 here; totalBlockerIssues reads 6
     * only if it too is set to that sum, since nothing here adds them.
     */
    private Long totalBlockerBugsIssues;

    private Long totalBlockerVulnerabilitiesIssues;

    private Long totalBlockerCodeSmellsIssues;

    private Long totalCriticalBugsIssues;

    private Long totalCriticalVulnerabilitiesIssues;

    private Long totalCriticalCodeSmellsIssues;

    private Long totalMajorBugsIssues;

    private Long totalMajorVulnerabilitiesIssues;

    private Long totalMajorCodeSmellsIssues;

    private Long totalMinorBugsIssues;

    private Long totalMinorVulnerabilitiesIssues;

    private Long totalMinorCodeSmellsIssues;

    private Long totalInfoBugsIssues;

    private Long totalInfoVulnerabilitiesIssues;

    private Long totalInfoCodeSmellsIssues;

    /**
     * Leaves every field null. A freshly built object already answers getIssueList().size() with 0
     * because of lazy creation, while getBlockerRules() and getTotalIssuesCount() still return
     * null.
     */
    public SonarQubeIssuesBreakdown() {
    }

    /**
     * Creates and stores an empty ArrayList the first time it finds the field null, then returns
     * the stored list itself rather than a copy, so changes made through the returned list change
     * this object.
     */
    public List<SonarQubeIssuesPerRule> getSonarQubeIssuesPerRuleBySize() {
        if(sonarQubeIssuesPerRuleBySize == null) {
            sonarQubeIssuesPerRuleBySize = new ArrayList<>();
        }
        return sonarQubeIssuesPerRuleBySize;
    }

    /**
     * Stores the given reference as is, so the caller and this object share one list and later
     * edits by either side show through. Passing null clears the field; the next get then starts a
     * new empty list and the old contents are no longer reachable from here.
     */
    public void setSonarQubeIssuesPerRuleBySize(List<SonarQubeIssuesPerRule> sonarQubeIssuesPerRuleBySize) {
        this.sonarQubeIssuesPerRuleBySize = sonarQubeIssuesPerRuleBySize;
    }

    /**
     * Same lazy pattern as the "by size" getter: an empty list on first call, the same list on
     * each later one.
     */
    public List<SonarQubeIssuesPerRule> getSonarQubeIssuesPerRuleBySeverity() {
        if(sonarQubeIssuesPerRuleBySeverity == null) {
            sonarQubeIssuesPerRuleBySeverity = new ArrayList<>();
        }
        return sonarQubeIssuesPerRuleBySeverity;
    }

    /**
     * Shares the caller's list reference; null resets the field so the getter rebuilds an empty
     * list.
     */
    public void setSonarQubeIssuesPerRuleBySeverity(List<SonarQubeIssuesPerRule> sonarQubeIssuesPerRuleBySeverity) {
        this.sonarQubeIssuesPerRuleBySeverity = sonarQubeIssuesPerRuleBySeverity;
    }

    /**
     * Never returns null: the first call on a fresh object yields an empty list of size 0, and two
     * calls in a row return the same object.
     */
    public List<Issue> getIssueList() {
        if(issueList == null) {
            issueList = new ArrayList<>();
        }
        return issueList;
    }

    /**
     * Replaces the whole issue list; the per-severity and per-type lists keep their old contents
     * and are not rebuilt from it.
     */
    public void setIssueList(List<Issue> issueList) {
        this.issueList = issueList;
    }

    /**
     * Empty list on first read. As an ArrayList it can hold repeated keys, and nothing here checks
     * for them.
     */
    public List<String> getIssuesKeysList() {
        if(issuesKeysList == null) {
            issuesKeysList = new ArrayList<>();
        }
        return issuesKeysList;
    }

    /**
     * Stores the given key list by reference; a later setIssueList call does not touch it.
     */
    public void setIssuesKeysList(List<String> issuesKeysList) {
        this.issuesKeysList = issuesKeysList;
    }

    /**
     * Builds an empty HashMap on first call. HashMap iteration order is not fixed, so code that
     * walks these rules should not count on insertion order.
     */
    public Map<String, Rule> getRulesObjects() {
        if(rulesObjects == null) {
            rulesObjects = new HashMap<>();
        }
        return rulesObjects;
    }

    /**
     * Takes the map reference as given, whatever Map type the caller chooses, so key order and
     * null-key handling follow that map rather than HashMap.
     */
    public void setRulesObjects(Map<String, Rule> rulesObjects) {
        this.rulesObjects = rulesObjects;
    }

    /**
     * Plain getter with no lazy creation, so it returns null on a fresh object. Example:
     * getBlockerRules().get(key) throws NullPointerException until setBlockerRules has been called
     * with a map.
     */
    public Map<String, Long> getBlockerRules() {
        return blockerRules;
    }

    /**
     * Stores the reference; after setting an empty map, lookups of absent keys return null instead
     * of failing on the map itself.
     */
    public void setBlockerRules(Map<String, Long> blockerRules) {
        this.blockerRules = blockerRules;
    }

    /**
     * Returns null until setCriticalRules is called.
     */
    public Map<String, Long> getCriticalRules() {
        return criticalRules;
    }

    public void setCriticalRules(Map<String, Long> criticalRules) {
        this.criticalRules = criticalRules;
    }

    /**
     * Returns null until setMajorRules is called.
     */
    public Map<String, Long> getMajorRules() {
        return majorRules;
    }

    public void setMajorRules(Map<String, Long> majorRules) {
        this.majorRules = majorRules;
    }

    /**
     * Returns null until setMinorRules is called.
     */
    public Map<String, Long> getMinorRules() {
        return minorRules;
    }

    public void setMinorRules(Map<String, Long> minorRules) {
        this.minorRules = minorRules;
    }

    /**
     * Returns null until setInfoRules is called.
     */
    public Map<String, Long> getInfoRules() {
        return infoRules;
    }

    public void setInfoRules(Map<String, Long> infoRules) {
        this.infoRules = infoRules;
    }

    /**
     * Null-returning like the other Map<String, Long> getters; only the SonarQubeIssuesPerRule
     * lists, the Issue lists, the key list and the rule object map get an empty default.
     */
    public Map<String, Long> getBlockerBugsRules() {
        return blockerBugsRules;
    }

    public void setBlockerBugsRules(Map<String, Long> blockerBugsRules) {
        this.blockerBugsRules = blockerBugsRules;
    }

    public Map<String, Long> getBlockerVulnerabilitiesRules() {
        return blockerVulnerabilitiesRules;
    }

    public void setBlockerVulnerabilitiesRules(Map<String, Long> blockerVulnerabilitiesRules) {
        this.blockerVulnerabilitiesRules = blockerVulnerabilitiesRules;
    }

    public Map<String, Long> getBlockerCodeSmellsRules() {
        return blockerCodeSmellsRules;
    }

    public void setBlockerCodeSmellsRules(Map<String, Long> blockerCodeSmellsRules) {
        this.blockerCodeSmellsRules = blockerCodeSmellsRules;
    }

    /**
     * The critical bug tallies accessor sits among the blocker accessors here but behaves like
     * every other plain map getter, returning null until set.
     */
    public Map<String, Long> getCriticalBugsRules() {
        return criticalBugsRules;
    }

    public void setCriticalBugsRules(Map<String, Long> criticalBugsRules) {
        this.criticalBugsRules = criticalBugsRules;
    }

    /**
     * Lazily creates the blocker bug summary list. Example: on a new object,
     * getBlockerSonarQubeBugsIssuesPerRule().isEmpty() is true, and after two entries are added
     * through it a second call returns the same list with size 2.
     */
    public List<SonarQubeIssuesPerRule> getBlockerSonarQubeBugsIssuesPerRule() {
        if(blockerSonarQubeBugsIssuesPerRule == null) {
            blockerSonarQubeBugsIssuesPerRule = new ArrayList<>();
        }
        return blockerSonarQubeBugsIssuesPerRule;
    }

    /**
     * Keeps the caller's list itself, so entries the caller adds afterwards also appear through
     * the getter.
     */
    public void setBlockerSonarQubeBugsIssuesPerRule(
            List<SonarQubeIssuesPerRule> blockerSonarQubeBugsIssuesPerRule) {
        this.blockerSonarQubeBugsIssuesPerRule = blockerSonarQubeBugsIssuesPerRule;
    }

    /**
     * Lazy blocker vulnerability summary list, same create-once rule.
     */
    public List<SonarQubeIssuesPerRule> getBlockerSonarQubeVulnerabilitiesIssuesPerRule() {
        if(blockerSonarQubeVulnerabilitiesIssuesPerRule == null) {
            blockerSonarQubeVulnerabilitiesIssuesPerRule = new ArrayList<>();
        }
        return blockerSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public void setBlockerSonarQubeVulnerabilitiesIssuesPerRule(
            List<SonarQubeIssuesPerRule> blockerSonarQubeVulnerabilitiesIssuesPerRule) {
        this.blockerSonarQubeVulnerabilitiesIssuesPerRule = blockerSonarQubeVulnerabilitiesIssuesPerRule;
    }

    /**
     * Lazy blocker code smell summary list, same create-once rule.
     */
    public List<SonarQubeIssuesPerRule> getBlockerSonarQubeCodeSmellsIssuesPerRule() {
        if(blockerSonarQubeCodeSmellsIssuesPerRule == null) {
            blockerSonarQubeCodeSmellsIssuesPerRule = new ArrayList<>();
        }
        return blockerSonarQubeCodeSmellsIssuesPerRule;
    }

    public void setBlockerSonarQubeCodeSmellsIssuesPerRule(
            List<SonarQubeIssuesPerRule> blockerSonarQubeCodeSmellsIssuesPerRule) {
        this.blockerSonarQubeCodeSmellsIssuesPerRule = blockerSonarQubeCodeSmellsIssuesPerRule;
    }

    /**
     * Plain getter, null until setCriticalVulnerabilitiesRules runs.
     */
    public Map<String, Long> getCriticalVulnerabilitiesRules() {
        return criticalVulnerabilitiesRules;
    }

    public void setCriticalVulnerabilitiesRules(Map<String, Long> criticalVulnerabilitiesRules) {
        this.criticalVulnerabilitiesRules = criticalVulnerabilitiesRules;
    }

    public Map<String, Long> getCriticalCodeSmellsRules() {
        return criticalCodeSmellsRules;
    }

    public void setCriticalCodeSmellsRules(Map<String, Long> criticalCodeSmellsRules) {
        this.criticalCodeSmellsRules = criticalCodeSmellsRules;
    }

    /**
     * Lazily creates the critical bug summary list and keeps returning that instance.
     */
    public List<SonarQubeIssuesPerRule> getCriticalSonarQubeBugsIssuesPerRule() {
        if(criticalSonarQubeBugsIssuesPerRule == null) {
            criticalSonarQubeBugsIssuesPerRule = new ArrayList<>();
        }
        return criticalSonarQubeBugsIssuesPerRule;
    }

    public void setCriticalSonarQubeBugsIssuesPerRule(
            List<SonarQubeIssuesPerRule> criticalSonarQubeBugsIssuesPerRule) {
        this.criticalSonarQubeBugsIssuesPerRule = criticalSonarQubeBugsIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getCriticalSonarQubeVulnerabilitiesIssuesPerRule() {
        if(criticalSonarQubeVulnerabilitiesIssuesPerRule == null) {
            criticalSonarQubeVulnerabilitiesIssuesPerRule = new ArrayList<>();
        }
        return criticalSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public void setCriticalSonarQubeVulnerabilitiesIssuesPerRule(
            List<SonarQubeIssuesPerRule> criticalSonarQubeVulnerabilitiesIssuesPerRule) {
        this.criticalSonarQubeVulnerabilitiesIssuesPerRule = criticalSonarQubeVulnerabilitiesIssuesPerRule;
    }

    /**
     * Lazy critical code smell summary list; never null on return.
     */
    public List<SonarQubeIssuesPerRule> getCriticalSonarQubeCodeSmellsIssuesPerRule() {
        if(criticalSonarQubeCodeSmellsIssuesPerRule == null) {
            criticalSonarQubeCodeSmellsIssuesPerRule = new ArrayList<>();
        }
        return criticalSonarQubeCodeSmellsIssuesPerRule;
    }

    public void setCriticalSonarQubeCodeSmellsIssuesPerRule(
            List<SonarQubeIssuesPerRule> criticalSonarQubeCodeSmellsIssuesPerRule) {
        this.criticalSonarQubeCodeSmellsIssuesPerRule = criticalSonarQubeCodeSmellsIssuesPerRule;
    }

    /**
     * Plain getter, null until set, like the other major tallies below.
     */
    public Map<String, Long> getMajorBugsRules() {
        return majorBugsRules;
    }

    public void setMajorBugsRules(Map<String, Long> majorBugsRules) {
        this.majorBugsRules = majorBugsRules;
    }

    public Map<String, Long> getMajorVulnerabilitiesRules() {
        return majorVulnerabilitiesRules;
    }

    public void setMajorVulnerabilitiesRules(Map<String, Long> majorVulnerabilitiesRules) {
        this.majorVulnerabilitiesRules = majorVulnerabilitiesRules;
    }

    public Map<String, Long> getMajorCodeSmellsRules() {
        return majorCodeSmellsRules;
    }

    public void setMajorCodeSmellsRules(Map<String, Long> majorCodeSmellsRules) {
        this.majorCodeSmellsRules = majorCodeSmellsRules;
    }

    /**
     * Lazily creates the major bug summary list and keeps returning that instance.
     */
    public List<SonarQubeIssuesPerRule> getMajorSonarQubeBugsIssuesPerRule() {
        if(majorSonarQubeBugsIssuesPerRule == null) {
            majorSonarQubeBugsIssuesPerRule = new ArrayList<>();
        }
        return majorSonarQubeBugsIssuesPerRule;
    }

    public void setMajorSonarQubeBugsIssuesPerRule(
            List<SonarQubeIssuesPerRule> majorSonarQubeBugsIssuesPerRule) {
        this.majorSonarQubeBugsIssuesPerRule = majorSonarQubeBugsIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getMajorSonarQubeVulnerabilitiesIssuesPerRule() {
        if(majorSonarQubeVulnerabilitiesIssuesPerRule == null) {
            majorSonarQubeVulnerabilitiesIssuesPerRule = new ArrayList<>();
        }
        return majorSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public void setMajorSonarQubeVulnerabilitiesIssuesPerRule(
            List<SonarQubeIssuesPerRule> majorSonarQubeVulnerabilitiesIssuesPerRule) {
        this.majorSonarQubeVulnerabilitiesIssuesPerRule = majorSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getMajorSonarQubeCodeSmellsIssuesPerRule() {
        if(majorSonarQubeCodeSmellsIssuesPerRule == null) {
            majorSonarQubeCodeSmellsIssuesPerRule = new ArrayList<>();
        }
        return majorSonarQubeCodeSmellsIssuesPerRule;
    }

    /**
     * Stores the reference; passing null lets the getter start an empty list on its next call.
     */
    public void setMajorSonarQubeCodeSmellsIssuesPerRule(
            List<SonarQubeIssuesPerRule> majorSonarQubeCodeSmellsIssuesPerRule) {
        this.majorSonarQubeCodeSmellsIssuesPerRule = majorSonarQubeCodeSmellsIssuesPerRule;
    }

    /**
     * Plain getter, null until set, like the other minor tallies below.
     */
    public Map<String, Long> getMinorBugsRules() {
        return minorBugsRules;
    }

    public void setMinorBugsRules(Map<String, Long> minorBugsRules) {
        this.minorBugsRules = minorBugsRules;
    }

    public Map<String, Long> getMinorVulnerabilitiesRules() {
        return minorVulnerabilitiesRules;
    }

    public void setMinorVulnerabilitiesRules(Map<String, Long> minorVulnerabilitiesRules) {
        this.minorVulnerabilitiesRules = minorVulnerabilitiesRules;
    }

    public Map<String, Long> getMinorCodeSmellsRules() {
        return minorCodeSmellsRules;
    }

    public void setMinorCodeSmellsRules(Map<String, Long> minorCodeSmellsRules) {
        this.minorCodeSmellsRules = minorCodeSmellsRules;
    }

    /**
     * Lazily creates the minor bug summary list and keeps returning that instance.
     */
    public List<SonarQubeIssuesPerRule> getMinorSonarQubeBugsIssuesPerRule() {
        if(minorSonarQubeBugsIssuesPerRule == null) {
            minorSonarQubeBugsIssuesPerRule = new ArrayList<>();
        }
        return minorSonarQubeBugsIssuesPerRule;
    }

    public void setMinorSonarQubeBugsIssuesPerRule(
            List<SonarQubeIssuesPerRule> minorSonarQubeBugsIssuesPerRule) {
        this.minorSonarQubeBugsIssuesPerRule = minorSonarQubeBugsIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getMinorSonarQubeVulnerabilitiesIssuesPerRule() {
        if(minorSonarQubeVulnerabilitiesIssuesPerRule == null) {
            minorSonarQubeVulnerabilitiesIssuesPerRule = new ArrayList<>();
        }
        return minorSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public void setMinorSonarQubeVulnerabilitiesIssuesPerRule(
            List<SonarQubeIssuesPerRule> minorSonarQubeVulnerabilitiesIssuesPerRule) {
        this.minorSonarQubeVulnerabilitiesIssuesPerRule = minorSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getMinorSonarQubeCodeSmellsIssuesPerRule() {
        if(minorSonarQubeCodeSmellsIssuesPerRule == null) {
            minorSonarQubeCodeSmellsIssuesPerRule = new ArrayList<>();
        }
        return minorSonarQubeCodeSmellsIssuesPerRule;
    }

    public void setMinorSonarQubeCodeSmellsIssuesPerRule(
            List<SonarQubeIssuesPerRule> minorSonarQubeCodeSmellsIssuesPerRule) {
        this.minorSonarQubeCodeSmellsIssuesPerRule = minorSonarQubeCodeSmellsIssuesPerRule;
    }

    /**
     * Plain getter, null until set, like the other info tallies below.
     */
    public Map<String, Long> getInfoBugsRules() {
        return infoBugsRules;
    }

    public void setInfoBugsRules(Map<String, Long> infoBugsRules) {
        this.infoBugsRules = infoBugsRules;
    }

    public Map<String, Long> getInfoVulnerabilitiesRules() {
        return infoVulnerabilitiesRules;
    }

    public void setInfoVulnerabilitiesRules(Map<String, Long> infoVulnerabilitiesRules) {
        this.infoVulnerabilitiesRules = infoVulnerabilitiesRules;
    }

    public Map<String, Long> getInfoCodeSmellsRules() {
        return infoCodeSmellsRules;
    }

    public void setInfoCodeSmellsRules(Map<String, Long> infoCodeSmellsRules) {
        this.infoCodeSmellsRules = infoCodeSmellsRules;
    }

    /**
     * Lazily creates the info bug summary list and keeps returning that instance.
     */
    public List<SonarQubeIssuesPerRule> getInfoSonarQubeBugsIssuesPerRule() {
        if(infoSonarQubeBugsIssuesPerRule == null) {
            infoSonarQubeBugsIssuesPerRule = new ArrayList<>();
        }
        return infoSonarQubeBugsIssuesPerRule;
    }

    public void setInfoSonarQubeBugsIssuesPerRule(
            List<SonarQubeIssuesPerRule> infoSonarQubeBugsIssuesPerRule) {
        this.infoSonarQubeBugsIssuesPerRule = infoSonarQubeBugsIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getInfoSonarQubeVulnerabilitiesIssuesPerRule() {
        if(infoSonarQubeVulnerabilitiesIssuesPerRule == null) {
            infoSonarQubeVulnerabilitiesIssuesPerRule = new ArrayList<>();
        }
        return infoSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public void setInfoSonarQubeVulnerabilitiesIssuesPerRule(
            List<SonarQubeIssuesPerRule> infoSonarQubeVulnerabilitiesIssuesPerRule) {
        this.infoSonarQubeVulnerabilitiesIssuesPerRule = infoSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getInfoSonarQubeCodeSmellsIssuesPerRule() {
        if(infoSonarQubeCodeSmellsIssuesPerRule == null) {
            infoSonarQubeCodeSmellsIssuesPerRule = new ArrayList<>();
        }
        return infoSonarQubeCodeSmellsIssuesPerRule;
    }

    /**
     * Stores the reference as is; the caller's list becomes this object's list.
     */
    public void setInfoSonarQubeCodeSmellsIssuesPerRule(
            List<SonarQubeIssuesPerRule> infoSonarQubeCodeSmellsIssuesPerRule) {
        this.infoSonarQubeCodeSmellsIssuesPerRule = infoSonarQubeCodeSmellsIssuesPerRule;
    }

    /**
     * Blocker issue group, never null on return; fill it either through this getter or by
     * replacing it with setBlockerIssues.
     */
    public List<Issue> getBlockerIssues() {
        if(blockerIssues == null) {
            blockerIssues = new ArrayList<>();
        }
        return blockerIssues;
    }

    /**
     * Replacing this list does not update totalBlockerIssues or any per-type blocker list.
     */
    public void setBlockerIssues(List<Issue> blockerIssues) {
        this.blockerIssues = blockerIssues;
    }

    public List<Issue> getCriticalIssues() {
        if(criticalIssues == null) {
            criticalIssues = new ArrayList<>();
        }
        return criticalIssues;
    }

    public void setCriticalIssues(List<Issue> criticalIssues) {
        this.criticalIssues = criticalIssues;
    }

    public List<Issue> getMajorIssues() {
        if(majorIssues == null) {
            majorIssues = new ArrayList<>();
        }
        return majorIssues;
    }

    public void setMajorIssues(List<Issue> majorIssues) {
        this.majorIssues = majorIssues;
    }

    public List<Issue> getMinorIssues() {
        if(minorIssues == null) {
            minorIssues = new ArrayList<>();
        }
        return minorIssues;
    }

    public void setMinorIssues(List<Issue> minorIssues) {
        this.minorIssues = minorIssues;
    }

    public List<Issue> getInfoIssues() {
        if(infoIssues == null) {
            infoIssues = new ArrayList<>();
        }
        return infoIssues;
    }

    public void setInfoIssues(List<Issue> infoIssues) {
        this.infoIssues = infoIssues;
    }

    /**
     * Blocker bug issues, created empty on first call and shared with every later caller.
     */
    public List<Issue> getBlockerBugsIssues() {
        if(blockerBugsIssues == null) {
            blockerBugsIssues = new ArrayList<>();
        }
        return blockerBugsIssues;
    }

    public void setBlockerBugsIssues(List<Issue> blockerBugsIssues) {
        this.blockerBugsIssues = blockerBugsIssues;
    }

    public List<Issue> getBlockerVulnerabilitiesIssues() {
        if(blockerVulnerabilitiesIssues == null) {
            blockerVulnerabilitiesIssues = new ArrayList<>();
        }
        return blockerVulnerabilitiesIssues;
    }

    public void setBlockerVulnerabilitiesIssues(List<Issue> blockerVulnerabilitiesIssues) {
        this.blockerVulnerabilitiesIssues = blockerVulnerabilitiesIssues;
    }

    public List<Issue> getBlockerCodeSmellsIssues() {
        if(blockerCodeSmellsIssues == null) {
            blockerCodeSmellsIssues = new ArrayList<>();
        }
        return blockerCodeSmellsIssues;
    }

    public void setBlockerCodeSmellsIssues(List<Issue> blockerCodeSmellsIssues) {
        this.blockerCodeSmellsIssues = blockerCodeSmellsIssues;
    }

    /**
     * Critical bug issues, created empty on first call and shared with every later caller.
     */
    public List<Issue> getCriticalBugsIssues() {
        if(criticalBugsIssues == null) {
            criticalBugsIssues = new ArrayList<>();
        }
        return criticalBugsIssues;
    }

    public void setCriticalBugsIssues(List<Issue> criticalBugsIssues) {
        this.criticalBugsIssues = criticalBugsIssues;
    }

    public List<Issue> getCriticalVulnerabilitiesIssues() {
        if(criticalVulnerabilitiesIssues == null) {
            criticalVulnerabilitiesIssues = new ArrayList<>();
        }
        return criticalVulnerabilitiesIssues;
    }

    public void setCriticalVulnerabilitiesIssues(List<Issue> criticalVulnerabilitiesIssues) {
        this.criticalVulnerabilitiesIssues = criticalVulnerabilitiesIssues;
    }

    public List<Issue> getCriticalCodeSmellsIssues() {
        if(criticalCodeSmellsIssues == null) {
            criticalCodeSmellsIssues = new ArrayList<>();
        }
        return criticalCodeSmellsIssues;
    }

    public void setCriticalCodeSmellsIssues(List<Issue> criticalCodeSmellsIssues) {
        this.criticalCodeSmellsIssues = criticalCodeSmellsIssues;
    }

    /**
     * Major bug issues, created empty on first call and shared with every later caller.
     */
    public List<Issue> getMajorBugsIssues() {
        if(majorBugsIssues == null) {
            majorBugsIssues = new ArrayList<>();
        }
        return majorBugsIssues;
    }

    public void setMajorBugsIssues(List<Issue> majorBugsIssues) {
        this.majorBugsIssues = majorBugsIssues;
    }

    public List<Issue> getMajorVulnerabilitiesIssues() {
        if(majorVulnerabilitiesIssues == null) {
            majorVulnerabilitiesIssues = new ArrayList<>();
        }
        return majorVulnerabilitiesIssues;
    }

    public void setMajorVulnerabilitiesIssues(List<Issue> majorVulnerabilitiesIssues) {
        this.majorVulnerabilitiesIssues = majorVulnerabilitiesIssues;
    }

    public List<Issue> getMajorCodeSmellsIssues() {
        if(majorCodeSmellsIssues == null) {
            majorCodeSmellsIssues = new ArrayList<>();
        }
        return majorCodeSmellsIssues;
    }

    public void setMajorCodeSmellsIssues(List<Issue> majorCodeSmellsIssues) {
        this.majorCodeSmellsIssues = majorCodeSmellsIssues;
    }

    /**
     * Minor bug issues, created empty on first call and shared with every later caller.
     */
    public List<Issue> getMinorBugsIssues() {
        if(minorBugsIssues == null) {
            minorBugsIssues = new ArrayList<>();
        }
        return minorBugsIssues;
    }

    public void setMinorBugsIssues(List<Issue> minorBugsIssues) {
        this.minorBugsIssues = minorBugsIssues;
    }

    public List<Issue> getMinorVulnerabilitiesIssues() {
        if(minorVulnerabilitiesIssues == null) {
            minorVulnerabilitiesIssues = new ArrayList<>();
        }
        return minorVulnerabilitiesIssues;
    }

    public void setMinorVulnerabilitiesIssues(List<Issue> minorVulnerabilitiesIssues) {
        this.minorVulnerabilitiesIssues = minorVulnerabilitiesIssues;
    }

    public List<Issue> getMinorCodeSmellsIssues() {
        if(minorCodeSmellsIssues == null) {
            minorCodeSmellsIssues = new ArrayList<>();
        }
        return minorCodeSmellsIssues;
    }

    public void setMinorCodeSmellsIssues(List<Issue> minorCodeSmellsIssues) {
        this.minorCodeSmellsIssues = minorCodeSmellsIssues;
    }

    /**
     * Info bug issues, created empty on first call and shared with every later caller.
     */
    public List<Issue> getInfoBugsIssues() {
        if(infoBugsIssues == null) {
            infoBugsIssues = new ArrayList<>();
        }
        return infoBugsIssues;
    }

    public void setInfoBugsIssues(List<Issue> infoBugsIssues) {
        this.infoBugsIssues = infoBugsIssues;
    }

    public List<Issue> getInfoVulnerabilitiesIssues() {
        if(infoVulnerabilitiesIssues == null) {
            infoVulnerabilitiesIssues = new ArrayList<>();
        }
        return infoVulnerabilitiesIssues;
    }

    public void setInfoVulnerabilitiesIssues(List<Issue> infoVulnerabilitiesIssues) {
        this.infoVulnerabilitiesIssues = infoVulnerabilitiesIssues;
    }

    public List<Issue> getInfoCodeSmellsIssues() {
        if(infoCodeSmellsIssues == null) {
            infoCodeSmellsIssues = new ArrayList<>();
        }
        return infoCodeSmellsIssues;
    }

    /**
     * Last of the Issue list setters; like the others it keeps the given reference and leaves
     * every total unchanged.
     */
    public void setInfoCodeSmellsIssues(List<Issue> infoCodeSmellsIssues) {
        this.infoCodeSmellsIssues = infoCodeSmellsIssues;
    }

    /**
     * Boxed total with no default, so a fresh object returns null here.
     */
    public Long getTotalIssuesCount() {
        return totalIssuesCount;
    }

    public void setTotalIssuesCount(Long totalIssuesCount) {
        this.totalIssuesCount = totalIssuesCount;
    }

    /**
     * Null until setTotalRulesCount is called; not computed from rulesObjects.
     */
    public Long getTotalRulesCount() {
        return totalRulesCount;
    }

    public void setTotalRulesCount(Long totalRulesCount) {
        this.totalRulesCount = totalRulesCount;
    }

    /**
     * Null until set; not computed from getBlockerIssues().size().
     */
    public Long getTotalBlockerIssues() {
        return totalBlockerIssues;
    }

    public void setTotalBlockerIssues(Long totalBlockerIssues) {
        this.totalBlockerIssues = totalBlockerIssues;
    }

    public Long getTotalCriticalIssues() {
        return totalCriticalIssues;
    }

    public void setTotalCriticalIssues(Long totalCriticalIssues) {
        this.totalCriticalIssues = totalCriticalIssues;
    }

    public Long getTotalMajorIssues() {
        return totalMajorIssues;
    }

    public void setTotalMajorIssues(Long totalMajorIssues) {
        this.totalMajorIssues = totalMajorIssues;
    }

    public Long getTotalMinorIssues() {
        return totalMinorIssues;
    }

    public void setTotalMinorIssues(Long totalMinorIssues) {
        this.totalMinorIssues = totalMinorIssues;
    }

    public Long getTotalInfoIssues() {
        return totalInfoIssues;
    }

    public void setTotalInfoIssues(Long totalInfoIssues) {
        this.totalInfoIssues = totalInfoIssues;
    }

    /**
     * Null until set; not computed from getBlockerBugsIssues().size().
     */
    public Long getTotalBlockerBugsIssues() {
        return totalBlockerBugsIssues;
    }

    public void setTotalBlockerBugsIssues(Long totalBlockerBugsIssues) {
        this.totalBlockerBugsIssues = totalBlockerBugsIssues;
    }

    public Long getTotalBlockerVulnerabilitiesIssues() {
        return totalBlockerVulnerabilitiesIssues;
    }

    public void setTotalBlockerVulnerabilitiesIssues(Long totalBlockerVulnerabilitiesIssues) {
        this.totalBlockerVulnerabilitiesIssues = totalBlockerVulnerabilitiesIssues;
    }

    public Long getTotalBlockerCodeSmellsIssues() {
        return totalBlockerCodeSmellsIssues;
    }

    public void setTotalBlockerCodeSmellsIssues(Long totalBlockerCodeSmellsIssues) {
        this.totalBlockerCodeSmellsIssues = totalBlockerCodeSmellsIssues;
    }

    public Long getTotalCriticalBugsIssues() {
        return totalCriticalBugsIssues;
    }

    public void setTotalCriticalBugsIssues(Long totalCriticalBugsIssues) {
        this.totalCriticalBugsIssues = totalCriticalBugsIssues;
    }

    public Long getTotalCriticalVulnerabilitiesIssues() {
        return totalCriticalVulnerabilitiesIssues;
    }

    public void setTotalCriticalVulnerabilitiesIssues(Long totalCriticalVulnerabilitiesIssues) {
        this.totalCriticalVulnerabilitiesIssues = totalCriticalVulnerabilitiesIssues;
    }

    public Long getTotalCriticalCodeSmellsIssues() {
        return totalCriticalCodeSmellsIssues;
    }

    public void setTotalCriticalCodeSmellsIssues(Long totalCriticalCodeSmellsIssues) {
        this.totalCriticalCodeSmellsIssues = totalCriticalCodeSmellsIssues;
    }

    public Long getTotalMajorBugsIssues() {
        return totalMajorBugsIssues;
    }

    public void setTotalMajorBugsIssues(Long totalMajorBugsIssues) {
        this.totalMajorBugsIssues = totalMajorBugsIssues;
    }

    public Long getTotalMajorVulnerabilitiesIssues() {
        return totalMajorVulnerabilitiesIssues;
    }

    public void setTotalMajorVulnerabilitiesIssues(Long totalMajorVulnerabilitiesIssues) {
        this.totalMajorVulnerabilitiesIssues = totalMajorVulnerabilitiesIssues;
    }

    public Long getTotalMajorCodeSmellsIssues() {
        return totalMajorCodeSmellsIssues;
    }

    public void setTotalMajorCodeSmellsIssues(Long totalMajorCodeSmellsIssues) {
        this.totalMajorCodeSmellsIssues = totalMajorCodeSmellsIssues;
    }

    public Long getTotalMinorBugsIssues() {
        return totalMinorBugsIssues;
    }

    public void setTotalMinorBugsIssues(Long totalMinorBugsIssues) {
        this.totalMinorBugsIssues = totalMinorBugsIssues;
    }

    public Long getTotalMinorVulnerabilitiesIssues() {
        return totalMinorVulnerabilitiesIssues;
    }

    public void setTotalMinorVulnerabilitiesIssues(Long totalMinorVulnerabilitiesIssues) {
        this.totalMinorVulnerabilitiesIssues = totalMinorVulnerabilitiesIssues;
    }

    public Long getTotalMinorCodeSmellsIssues() {
        return totalMinorCodeSmellsIssues;
    }

    public void setTotalMinorCodeSmellsIssues(Long totalMinorCodeSmellsIssues) {
        this.totalMinorCodeSmellsIssues = totalMinorCodeSmellsIssues;
    }

    public Long getTotalInfoBugsIssues() {
        return totalInfoBugsIssues;
    }

    public void setTotalInfoBugsIssues(Long totalInfoBugsIssues) {
        this.totalInfoBugsIssues = totalInfoBugsIssues;
    }

    public Long getTotalInfoVulnerabilitiesIssues() {
        return totalInfoVulnerabilitiesIssues;
    }

    public void setTotalInfoVulnerabilitiesIssues(Long totalInfoVulnerabilitiesIssues) {
        this.totalInfoVulnerabilitiesIssues = totalInfoVulnerabilitiesIssues;
    }

    /**
     * Null until set; not computed from getInfoCodeSmellsIssues().size().
     */
    public Long getTotalInfoCodeSmellsIssues() {
        return totalInfoCodeSmellsIssues;
    }

    /**
     * Accepts null as well as any Long, so a caller can clear a total back to its unset state.
     */
    public void setTotalInfoCodeSmellsIssues(Long totalInfoCodeSmellsIssues) {
        this.totalInfoCodeSmellsIssues = totalInfoCodeSmellsIssues;
    }
}
