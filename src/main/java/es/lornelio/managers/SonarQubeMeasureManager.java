/*
 * Reads SonarQube measures through the web-service client and reshapes them into display strings:
 * per project, flattened into a key-value map, summed across several projects, or as a paged
 * metric history. The list fetch turns each raw measure into a SonarQubeMetric whose value is
 * formatted by metric type in the user's locale, and adds derived entries such as size and
 * coverage ratings, _value/_rest percentages and -periodN variants. The aggregation reuses that
 * fetch per project, parses the formatted strings back with the same locale, and sums or counts
 * them. It then recomputes ratios, averaged ratings and grade distributions. The client and locale
 * set at construction are shared by every call.
 */
package es.lornelio.managers;

import com.google.common.util.concurrent.AtomicDouble;

import es.lornelio.api.Metric;
import es.lornelio.api.SonarQubeHistoryMeasure;
import es.lornelio.api.SonarQubeHistoryMetricValue;
import es.lornelio.api.SonarQubeMeasure;
import es.lornelio.api.SonarQubeMetric;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.ParamsUtils;
import es.lornelio.utils.WorkDuration;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.measures.ComponentRequest;
import org.sonarqube.ws.client.measures.SearchHistoryRequest;

/**
 * Class with logic to manage the sonarqube web service
 */
public class SonarQubeMeasureManager {

  /**
   * Most messages here are debug level; only the aggregation logs at error level, once for a parse
   * failure of a single metric and once before it rethrows.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeMeasureManager.class);

  /**
   * Single client used for measures, metric catalogue, branch and history calls, so every request
   * from one manager goes to the same server with the same credentials.
   */
  private final WsClient wsClient;

  /**
   * Locale used both to format numbers into metric values and to parse them back during
   * aggregation. The two steps must use the same locale, or grouping and decimal separators
   * written by one would not be read correctly by the other.
   */
  private final Locale userLocale;

  /**
   * Suffix for the companion entry that holds a percentage as a plain US-locale number, for
   * example "coverage_value" = "72.5".
   */
  private static final String VALUE = "_value";

  /**
   * Suffix for the companion entry that holds 100 minus the percentage, for example
   * "coverage_rest" = "27.5" when coverage is 72.5.
   */
  private static final String REST = "_rest";

  /**
   * Page size sent as the history request's ps parameter; kept as a string because the request
   * setters take strings.
   */
  public static final String HISTORY_MEASURE_PAGE_SIZE_PARAM = "1000";

  /**
   * Wraps an already built client, which lets the static helpers and callers share one connection
   * setup.
   */
  public SonarQubeMeasureManager(WsClient wsClient, Locale userLocale) {
    this.wsClient = wsClient;
    this.userLocale = userLocale;
  }

  /**
   * Builds its own client from the default factory, authenticating every request with the given
   * token against the given base URL.
   */
  public SonarQubeMeasureManager(String sonarQubeURL, String sonarQubeToken, Locale userLocale) {
    this.userLocale = userLocale;
    this.wsClient = WsClientFactories.getDefault().newClient(HttpConnector.newBuilder()
      .url(sonarQubeURL)
      .token(sonarQubeToken)
      .build());
  }

  /**
   * Single-project helper that creates a throwaway manager and reaches the private single-key
   * overload, which fetches the default branch because no branch is passed.
   */
  protected static List<SonarQubeMeasure> getMeasures(WsClient wsClient, String componentKey,
                                                               List<String> metricKeys, Locale userLocale) throws SonarQubeException {
    SonarQubeMeasureManager mg = new SonarQubeMeasureManager(wsClient, userLocale);
    return mg.getMeasures(componentKey, metricKeys);
  }

  /**
   * Multi-project helper; each key is fetched without a branch, and the results keep the order of
   * the key list.
   */
  protected static List<SonarQubeMeasure> getMeasures(WsClient wsClient, List<String> componentKeys,
      List<String> metricKeys, Locale userLocale) throws SonarQubeException {
    SonarQubeMeasureManager mg = new SonarQubeMeasureManager(wsClient, userLocale);
    return mg.getMeasures(componentKeys, metricKeys);
  }

  /**
   * Static entry to aggregation that always uses each project's default branch, because the
   * delegated overload passes an empty branch list.
   */
  protected static Map<String, Object> getAggregatedMeasures(WsClient wsClient, List<String> componentKeys,
      List<String> metricKeys, Locale userLocale) throws SonarQubeException {
    SonarQubeMeasureManager mg = new SonarQubeMeasureManager(wsClient, userLocale);
    return mg.getAggregatedMeasures(componentKeys, metricKeys);
  }

  /**
   * Flattens the measures of one component into metric key to display value, dropping the
   * component name. Derived keys such as "size_rating", "coverage_value" or "bugs-period1" appear
   * alongside the requested ones. If two entries share a key, the later one in the list wins. A
   * null or empty branch means the default branch.
   */
  public Map<String, String> getMeasuresMap(String componentKey, String branch, List<String> metricKeys)
    throws SonarQubeException {
    Map<String, String> metricsMap = new HashMap<>();
    List<SonarQubeMeasure> sonarQubeMeasures = getMeasures(
      Collections.singletonList(componentKey), branch, metricKeys);
    for (SonarQubeMeasure measure : sonarQubeMeasures) {
      LOGGER.debug("Measure {}", measure.getName());
      for (SonarQubeMetric metric : measure.getSonarQubeMetricList()) {
        LOGGER.debug("{}: {}", metric.getKey(), metric.getValue());
        metricsMap.put(metric.getKey(), metric.getValue());
      }
    }
    return metricsMap;
  }

  /**
   * Same per-type formatting as the list overload, for one component; a null or empty branch is
   * not sent to the server.
   */
  public List<SonarQubeMeasure> getMeasures(String componentKey, String branch, List<String> metricKeys)
      throws SonarQubeException {
    return getMeasures(Collections.singletonList(componentKey), branch, metricKeys);
  }

  /**
   * Fetches several components on their default branch; one entry per key, in key order.
   */
  public List<SonarQubeMeasure> getMeasures(List<String> componentKeys, List<String> metricKeys)
      throws SonarQubeException {
    return getMeasures(componentKeys, null, metricKeys);
  }

  /**
   * An empty branch list makes the selection loop in the main overload run zero times, so every
   * project is read on its default branch.
   */
  public Map<String, Object> getAggregatedMeasures(List<String> componentKeys, List<String> metricKeys) throws SonarQubeException {
    return getAggregatedMeasures(componentKeys, metricKeys, Collections.emptyList());
  }

  /**
   * Wraps the single branch in a list. A null branch becomes a list holding null, which never
   * equals a real branch name, so every project falls back to its default branch.
   */
  public Map<String, Object> getAggregatedMeasures(List<String> componentKeys, List<String> metricKeys, String branch) throws SonarQubeException {
    return getAggregatedMeasures(componentKeys, metricKeys, Arrays.asList(branch));
  }

  /**
   * Builds totals across projects. For each key it picks a branch, fetches formatted measures,
   * parses them back, and adds them into accumulators. After the loop it derives coverage, density
   * and debt ratios, averages ratings over the number of keys, and writes strings into a flat map.
   * The returned map holds seven grade distributions plus that flat map under
   * "aggregatedMeasuresMap". An HTTP failure is converted by ExceptionUtils; any other failure is
   * wrapped with its cause.
   */
  public Map<String, Object> getAggregatedMeasures(List<String> componentKeys, List<String> metricKeys, List<String> branches)
    throws SonarQubeException {
    // Declared outside the project loop, but only read when a matching branch was found for the
    // current project, so a value left over from an earlier project is never used.
    String targetBranch = null;
    Map<String, Object> aggregated = new HashMap<>();
    // Filled inside the try but only put into the result after it, so a thrown failure never
    // yields a partial result.
    Map<String, String> aggregatedMeasuresMap = new HashMap<>();
    try {
      // AtomicDouble serves as a mutable holder because the forEach lambda below can only capture
      // effectively final locals; plain doubles could not be summed from inside it.
      AtomicDouble linesSum = new AtomicDouble(0);
      AtomicDouble linesPeriodSum = new AtomicDouble(0);

      AtomicDouble nclocSum = new AtomicDouble(0);
      AtomicDouble nclocPeriodSum = new AtomicDouble(0);

      // BUGS
      AtomicDouble bugsSum = new AtomicDouble(0);
      // Duplicated-line and bug accumulators; the "PeriodSum" ones read the "-period1" variants
      // produced by the fetch, while "newBugs" reads "new_bugs-period1".
      AtomicDouble duplicatedLinesSum = new AtomicDouble(0);
      AtomicDouble duplicatedLinesPeriodSum = new AtomicDouble(0);
      AtomicDouble bugsPeriodSum = new AtomicDouble(0);
      AtomicDouble newBugs = new AtomicDouble(0);

      // COMMENTS
      AtomicDouble commentLines = new AtomicDouble(0);
      // Period comment lines are used later to back the current comment density out to its earlier
      // value.
      AtomicDouble commentLinesPeriod = new AtomicDouble(0);

      // VULNERABILITIES
      AtomicDouble vulnerabilitiesSum = new AtomicDouble(0);
      // Same three-way split as bugs: total, "-period1" variant, and "new_" period variant.
      AtomicDouble vulnerabilitiesPeriodSum = new AtomicDouble(0);
      AtomicDouble newVulnerabilities = new AtomicDouble(0);

      // SECURITY HOTSPOTS
      AtomicDouble securityHotspotsSum = new AtomicDouble(0);
      // Security hotspot accumulators, read from "security_hotspots", its "-period1" variant and
      // "new_security_hotspots-period1".
      AtomicDouble securityHotspotsPeriodSum = new AtomicDouble(0);
      AtomicDouble newSecurityHotspots = new AtomicDouble(0);

      // CODE SMELLS
      AtomicDouble codeSmellsSum = new AtomicDouble(0);
      // Code smell accumulators, read from "code_smells", its "-period1" variant and
      // "new_code_smells-period1".
      AtomicDouble codeSmellsPeriodSum = new AtomicDouble(0);
      AtomicDouble newCodeSmells = new AtomicDouble(0);

      // SQALE (TECHNICAL DEBT)
      AtomicDouble sqaleIndexSum = new AtomicDouble(0);
      // Technical debt total is kept in minutes (decoded from the formatted duration); the period
      // variant is parsed as a plain number instead.
      AtomicDouble sqaleIndexPeriodSum = new AtomicDouble(0);

      // COVERAGE
      AtomicDouble coverage = new AtomicDouble();
      // Coverage holders are not summed; they receive a single ratio computed after the loop from
      // the line and condition counts below.
      AtomicDouble newCoverage = new AtomicDouble();

      // Raw counts summed over projects so coverage can be recomputed as a weighted whole rather
      // than an average of per-project percentages.
      AtomicDouble uncoveredConditions = new AtomicDouble();
      AtomicDouble conditionsToCover = new AtomicDouble();
      AtomicDouble linesToCover = new AtomicDouble();
      AtomicDouble uncoveredLines = new AtomicDouble();
      AtomicDouble newUncoveredConditions = new AtomicDouble();
      AtomicDouble newConditionsToCover = new AtomicDouble();
      AtomicDouble newLinesToCover = new AtomicDouble();
      AtomicDouble newUncoveredLines = new AtomicDouble();

      // Rating sums hold grades converted to numbers by FormatUtils.ratingToDouble; after the loop
      // each is divided by the key count and turned back into a grade.
      AtomicDouble reliabilityRatingSum = new AtomicDouble(0);
      AtomicDouble securityRatingSum = new AtomicDouble(0);
      AtomicDouble securityReviewRatingSum = new AtomicDouble(0);
      AtomicDouble maintainabilityRatingSum = new AtomicDouble(0);
      AtomicDouble complexitySum = new AtomicDouble(0);
      AtomicDouble violationsSum = new AtomicDouble(0);
      AtomicDouble blockerViolationsSum = new AtomicDouble(0);
      AtomicDouble newBlockerViolationsSum = new AtomicDouble(0);
      AtomicDouble criticalViolationsSum = new AtomicDouble(0);
      AtomicDouble newCriticalViolationsSum = new AtomicDouble(0);
      AtomicDouble duplicatedBlocksSum = new AtomicDouble(0);
      AtomicDouble duplicatedFilesSum = new AtomicDouble(0);
      AtomicDouble functionComplexitySum = new AtomicDouble(0);
      AtomicDouble newDuplicatedLinesSum = new AtomicDouble(0);
      AtomicDouble newDuplicatedBlocksSum = new AtomicDouble(0);
      AtomicDouble newTechnicalDebtSum = new AtomicDouble(0);
      AtomicDouble newLinesSum = new AtomicDouble(0);
      AtomicDouble majorViolationsSum = new AtomicDouble(0);
      AtomicDouble newMajorViolationsSum = new AtomicDouble(0);
      AtomicDouble minorViolationsSum = new AtomicDouble(0);
      AtomicDouble newMinorViolationsSum = new AtomicDouble(0);
      AtomicDouble infoViolationsSum = new AtomicDouble(0);
      AtomicDouble newInfoViolationsSum = new AtomicDouble(0);
      AtomicDouble newReliabilityRatingSum = new AtomicDouble(0);
      AtomicDouble newSecurityRatingSum = new AtomicDouble(0);
      AtomicDouble newSecurityReviewRatingSum = new AtomicDouble(0);
      AtomicDouble newMaintainabilityRatingSum = new AtomicDouble(0);
      AtomicDouble newViolationsSum = new AtomicDouble(0);
      AtomicDouble classesSum = new AtomicDouble(0);
      AtomicDouble filesSum = new AtomicDouble(0);
      AtomicDouble functionsSum = new AtomicDouble(0);

      // Each distribution counts how many projects got each grade. Presetting every grade to zero
      // keeps grades no project reached in the output.
      Map<String, Integer> reliabilityRatingDistribution = createDistributionMap(
        Arrays.asList("A", "B", "C", "D", "E"),
        0);

      Map<String, Integer> securityRatingDistribution = createDistributionMap(
        Arrays.asList("A", "B", "C", "D", "E"),
        0);

      Map<String, Integer> securityReviewRatingDistribution = createDistributionMap(
        Arrays.asList("A", "B", "C", "D", "E"),
        0);

      Map<String, Integer> maintainabilityRatingDistribution = createDistributionMap(
        Arrays.asList("A", "B", "C", "D", "E"),
        0);

      // Size buckets are filled from the derived "size_rating" entry that the fetch adds next to
      // "ncloc".
      Map<String, Integer> sizeDistribution = createDistributionMap(
        Arrays.asList("XL", "L", "M", "S", "XS"),
        0);

      Map<String, Integer> duplicatedLinesDensityDistribution = createDistributionMap(
        Arrays.asList("A", "B", "C", "D", "E"),
        0);

      // Coverage grades get an extra "NO_DATA" bucket, preset like the others.
      Map<String, Integer> coverageDistribution = createDistributionMap(
        Arrays.asList("NO_DATA", "A", "B", "C", "D", "E"),
        0);

      // The fetch names period entries "<key>-period<index>", so these suffixes must keep that
      // exact spelling to match them.
      final String PERIOD_SUFFIX = "-period";
      // Only period index 1 is matched; entries for other period indexes are ignored by every
      // check below.
      String PERIOD_KEY_SUFFIX = PERIOD_SUFFIX + "1";
      // Output keys reuse the same "-period1" spelling, so consumers see a period value under the
      // name the fetch would have used.
      String PERIOD_OUTPUT_SUFFIX = PERIOD_SUFFIX + "1";
      // Marks outputs fed from the "<key>-period1" inputs, while the "-period1" outputs are fed
      // from "new_<key>-period1" inputs.
      String DIFF_SUFFIX = "-diff";

      // The count includes duplicates and blank-trimmed keys alike; the same size later divides
      // the rating sums.
      LOGGER.debug("Getting info for {} projects...",componentKeys.size());
      for(String key : componentKeys){
        // Only the loop variable is trimmed; the caller's list and its size are unchanged.
        key = key.trim();
        // Branch list is fetched per project because branch names differ between projects.
        List<ProjectBranches.Branch> projectBranches = SonarQubeProjectManager.getProjectBranches(wsClient, key, userLocale);
        // True means no requested branch exists in this project, so its default branch is read.
        boolean originVersion = true;
        // Requested branches are tried in order and the first one the project has wins. For
        // example, with ["develop", "main"] and a project that has only "main", "main" is used;
        // with neither present, the default branch is read.
        for(String branch:branches){
          // A null branch list is treated like a project with no matching branch.
          if(projectBranches!=null) {
            for (ProjectBranches.Branch projectBranch : projectBranches) {
              if (projectBranch.getName().equals(branch)) {
                originVersion = false;
                targetBranch = branch;
                break;
              }
            }
          }
          // Stops at the first match so an earlier requested branch takes priority over later
          // ones.
          if(!originVersion){
            break;
          }
        }

        // A fetch failure here leaves the loop through the outer catch, so no further projects are
        // read and no result is returned.
        List<SonarQubeMeasure> measures;
        // The default-branch path passes null, which the private fetch omits from the request.
        if (originVersion)
          measures = getMeasures(key, null, metricKeys);
        else
          measures = getMeasures(key, targetBranch, metricKeys);

        // Getting aggregated measures; then sum them or count them
        measures.forEach(measure -> measure.getSonarQubeMetricList().forEach(metric -> {
          // The try sits inside the per-metric lambda, so a value that fails to parse is logged
          // and left out of the sums while later metrics and projects still count.
          try {
            // Lines of Code
            if ("lines".equals(metric.getKey()))
              linesSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Values arrive as strings already formatted in userLocale by the fetch (for example
            // "1,234" with English grouping), which is why they are parsed back with the same
            // locale rather than Double.parseDouble.
            if (("lines" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              linesPeriodSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("ncloc".equals(metric.getKey()))
              nclocSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Period new-lines feed the ncloc period sum, which the debt-ratio change uses as the
            // code count added in the period.
            if (("new_lines" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              nclocPeriodSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());

            // Reliability
            if ("bugs".equals(metric.getKey()))
              bugsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // "bugs-period1" comes from the fetch's per-period copy of the bugs measure, not from
            // a separate server metric.
            if (("bugs"+PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              bugsPeriodSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Feeds the "bugs-period1" and "new_bugs" outputs.
            if (("new_bugs" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              newBugs.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Security
            if ("vulnerabilities".equals(metric.getKey()))
              vulnerabilitiesSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Vulnerability period variant, later written out under "vulnerabilities-diff".
            if (("vulnerabilities" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              vulnerabilitiesPeriodSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Feeds the "vulnerabilities-period1" and "new_vulnerabilities" outputs.
            if (("new_vulnerabilities" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              newVulnerabilities.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());

            // Security Hotspots
            if ("security_hotspots".equals(metric.getKey()))
              securityHotspotsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Hotspot period variant, later written out under "security_hotspots-diff".
            if (("security_hotspots" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              securityHotspotsPeriodSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Feeds the "security_hotspots-period1" and "new_security_hotspots" outputs.
            if (("new_security_hotspots" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              newSecurityHotspots.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());

            // Code Smells
            if ("code_smells".equals(metric.getKey()))
              codeSmellsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Code smell period variant, later written out under "code_smells-diff".
            if (("code_smells" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              codeSmellsPeriodSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Feeds the "code_smells-period1" and "new_code_smells" outputs.
            if (("new_code_smells" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              newCodeSmells.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());

            // SQALE (Technical Debt)
            if ("sqale_index".equals(metric.getKey()))
              if (metric.getValue().equals("0"))
                sqaleIndexSum.getAndAdd(WorkDuration.decode("0d", 8).toMinutes());
              else
                sqaleIndexSum.getAndAdd(WorkDuration.decode(metric.getValue(), 8).toMinutes());
            
            // The plain "0" is swapped for "0d" before decoding, the same as for the debt index
            // above; any other value is the formatted duration text produced by the fetch. The
            // decoded duration is summed in minutes.
            if ("new_technical_debt".equals(metric.getKey()))
              if (metric.getValue().equals("0"))
                newTechnicalDebtSum.getAndAdd(WorkDuration.decode("0d", 8).toMinutes());
              else
                newTechnicalDebtSum.getAndAdd(WorkDuration.decode(metric.getValue(), 8).toMinutes());
            // Unlike the index itself, its period variant goes through the number parser rather
            // than WorkDuration.decode.
            if (("sqale_index" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              sqaleIndexPeriodSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());

            // Duplications
            if ("duplicated_lines".equals(metric.getKey()))
              duplicatedLinesSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Duplicated-line period variant, used later for the duplicated-density change.
            if (("duplicated_lines" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              duplicatedLinesPeriodSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Comments
            if ("comment_lines".equals(metric.getKey()))
              commentLines.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Comment-line period variant, used later to back the comment density out to its
            // earlier value.
            if (("comment_lines" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              commentLinesPeriod.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Reliability
            if ("reliability_rating".equals(metric.getKey())) {
              // Ratings arrive as grade letters from the fetch, so they are mapped to numbers for
              // averaging.
              reliabilityRatingSum.getAndAdd(FormatUtils.ratingToDouble(metric.getValue()));
              // Merges back the one-entry map with this grade's incremented count, so each project
              // adds one to the bucket matching its grade.
              reliabilityRatingDistribution.putAll(processDistribution(reliabilityRatingDistribution, metric));
            }
            // Security
            if ("security_rating".equals(metric.getKey())) {
              securityRatingSum.getAndAdd(FormatUtils.ratingToDouble(metric.getValue()));
              // Same sum-and-count treatment as reliability, for the security grade.
              securityRatingDistribution.putAll(processDistribution(securityRatingDistribution, metric));
            }
            if ("security_review_rating".equals(metric.getKey())) {
              securityReviewRatingSum.getAndAdd(FormatUtils.ratingToDouble(metric.getValue()));
              // Same sum-and-count treatment, for the security review grade.
              securityReviewRatingDistribution.putAll(processDistribution(securityReviewRatingDistribution, metric));
            }

            // Maintainability
            if ("sqale_rating".equals(metric.getKey())) {
              // The server's sqale rating is the maintainability grade; it is both averaged and
              // counted.
              maintainabilityRatingSum.getAndAdd(FormatUtils.ratingToDouble(metric.getValue()));
              maintainabilityRatingDistribution.putAll(processDistribution(maintainabilityRatingDistribution, metric));
            }

            // Size is only counted into buckets here; the size output is recomputed from the
            // summed ncloc instead of from these grades.
            if ("size_rating".equals(metric.getKey())) {
              sizeDistribution.putAll(processDistribution(sizeDistribution, metric));
            }
            // Duplicated Lines Density
            if ("duplicated_lines_rating".equals(metric.getKey())) {
              // Counts the grade the fetch derived from each project's duplicated-lines density.
              duplicatedLinesDensityDistribution.putAll(processDistribution(duplicatedLinesDensityDistribution, metric));
            }
            // Coverage
            if ("coverage_rating".equals(metric.getKey())) {
              // Counts the grade the fetch derived from each project's coverage.
              coverageDistribution.putAll(processDistribution(coverageDistribution, metric));
            }
            // Coverage
            if ("conditions_to_cover".equals(metric.getKey()))
              conditionsToCover.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Uncovered conditions are subtracted from conditions to cover in the coverage ratio
            // after the loop.
            if ("uncovered_conditions".equals(metric.getKey()))
              uncoveredConditions.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("lines_to_cover".equals(metric.getKey()))
              linesToCover.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Uncovered lines are subtracted from lines to cover in the coverage ratio after the
            // loop.
            if ("uncovered_lines".equals(metric.getKey()))
              uncoveredLines.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // The new-code coverage counts are matched only through their "-period1" variants, not
            // their plain keys.
            if (("new_conditions_to_cover" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              newConditionsToCover.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if (("new_uncovered_conditions" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              newUncoveredConditions.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if (("new_lines_to_cover" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              newLinesToCover.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if (("new_uncovered_lines" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              newUncoveredLines.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());

            // Totals from here on are straight sums written out under their own keys.
            if ("complexity".equals(metric.getKey()))
              complexitySum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("violations".equals(metric.getKey()))
              violationsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("blocker_violations".equals(metric.getKey()))
              blockerViolationsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if (("new_blocker_violations" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              newBlockerViolationsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("critical_violations".equals(metric.getKey()))
              criticalViolationsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if (("new_critical_violations" + PERIOD_KEY_SUFFIX).equals(metric.getKey()))
              newCriticalViolationsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());

            if ("duplicated_blocks".equals(metric.getKey()))
              duplicatedBlocksSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("duplicated_files".equals(metric.getKey()))
              duplicatedFilesSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Summed across projects like the other counts.
            if ("function_complexity".equals(metric.getKey()))
              functionComplexitySum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Matched on the plain key; the fetch fills it from the first period value when the
            // measure has no value of its own.
            if ("new_duplicated_lines".equals(metric.getKey()))
              newDuplicatedLinesSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("new_duplicated_blocks".equals(metric.getKey()))
              newDuplicatedBlocksSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // Plain-key new lines are the denominator for the new debt ratio and the new
            // duplicated density.
            if ("new_lines".equals(metric.getKey()))
              newLinesSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("major_violations".equals(metric.getKey()))
              majorViolationsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("new_major_violations".equals(metric.getKey()))
              newMajorViolationsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("minor_violations".equals(metric.getKey()))
              minorViolationsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("new_minor_violations".equals(metric.getKey()))
              newMinorViolationsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("info_violations".equals(metric.getKey()))
              infoViolationsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("new_info_violations".equals(metric.getKey()))
              newInfoViolationsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            // New-code ratings are averaged like the overall ones but get no distribution map.
            if ("new_reliability_rating".equals(metric.getKey()))
              newReliabilityRatingSum.getAndAdd(FormatUtils.ratingToDouble(metric.getValue()));
            if ("new_security_rating".equals(metric.getKey()))
              newSecurityRatingSum.getAndAdd(FormatUtils.ratingToDouble(metric.getValue()));
            if ("new_security_review_rating".equals(metric.getKey()))
              newSecurityReviewRatingSum.getAndAdd(FormatUtils.ratingToDouble(metric.getValue()));
            if ("new_maintainability_rating".equals(metric.getKey()))
              newMaintainabilityRatingSum.getAndAdd(FormatUtils.ratingToDouble(metric.getValue()));
            if ("new_violations".equals(metric.getKey()))
              newViolationsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("classes".equals(metric.getKey()))
              classesSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("files".equals(metric.getKey()))
              filesSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());
            if ("functions".equals(metric.getKey()))
              functionsSum.getAndAdd(FormatUtils.getNumber(userLocale).parse(metric.getValue()).doubleValue());

          } catch (ParseException e) {
            // Only the message is logged; the metric is skipped and aggregation continues.
            LOGGER.error("Error calculating aggregated measures : {}", e.getMessage());
          }
        }));
      }

      // Coverage is covered items over items to cover, with conditions and lines pooled. For
      // example, 20 conditions with 5 uncovered and 80 lines with 10 uncovered give (15 + 70) /
      // 100 = 0.85. With nothing to cover, 0/0 gives NaN.
      double coverageValue = (conditionsToCover.get()-uncoveredConditions.get()+linesToCover.get()-uncoveredLines.get())/(conditionsToCover.get()+linesToCover.get());
      coverage.set(coverageValue);
      // NaN from an empty denominator is reported as zero coverage.
      if(Double.isNaN(coverage.get())){
        coverage.set(0);
      }
      // Same pooled formula for the new-code counts, with the same NaN-to-zero rule below.
      double newCoverageValue = (newConditionsToCover.get()-newUncoveredConditions.get()+newLinesToCover.get()-newUncoveredLines.get())/(newConditionsToCover.get()+newLinesToCover.get());
      newCoverage.set(newCoverageValue);
      if(Double.isNaN(newCoverage.get())){
        newCoverage.set(0);
      }

      // Lines Diff
      aggregatedMeasuresMap.put("lines", FormatUtils.getNumber(userLocale).format(linesSum.get()));
      // Written out as-is under "lines-period1", with no derived difference.
      aggregatedMeasuresMap.put("lines" + PERIOD_KEY_SUFFIX, FormatUtils.getNumber(userLocale).format(linesPeriodSum.get()));

      // Size (represented as Rating)
      aggregatedMeasuresMap.put("size_rating", FormatUtils.toSizeRating(nclocSum.get()));

      // Reliability
      aggregatedMeasuresMap.put("bugs", FormatUtils.getNumber(userLocale).format(bugsSum.get()));
      // Here the "-period1" input becomes the "-diff" output, while the next entry takes
      // "new_bugs-period1" as "bugs-period1".
      aggregatedMeasuresMap.put("bugs" + DIFF_SUFFIX, FormatUtils.getNumber(userLocale).format(bugsPeriodSum));
      aggregatedMeasuresMap.put("bugs" + PERIOD_OUTPUT_SUFFIX, FormatUtils.getNumber(userLocale).format(newBugs));

      // Security
      aggregatedMeasuresMap.put("vulnerabilities", FormatUtils.getNumber(userLocale).format(vulnerabilitiesSum));
      // Same diff/period remapping as bugs, for vulnerabilities.
      aggregatedMeasuresMap.put("vulnerabilities" + DIFF_SUFFIX, FormatUtils.getNumber(userLocale).format(vulnerabilitiesPeriodSum));
      aggregatedMeasuresMap.put("vulnerabilities" + PERIOD_OUTPUT_SUFFIX, FormatUtils.getNumber(userLocale).format(newVulnerabilities));

      // Security Hotspots
      aggregatedMeasuresMap.put("security_hotspots", FormatUtils.getNumber(userLocale).format(securityHotspotsSum));
      // Same diff/period remapping as bugs, for security hotspots.
      aggregatedMeasuresMap.put("security_hotspots" + DIFF_SUFFIX, FormatUtils.getNumber(userLocale).format(securityHotspotsPeriodSum));
      aggregatedMeasuresMap.put("security_hotspots" + PERIOD_OUTPUT_SUFFIX, FormatUtils.getNumber(userLocale).format(newSecurityHotspots));

      // Code Smells
      aggregatedMeasuresMap.put("code_smells", FormatUtils.getNumber(userLocale).format(codeSmellsSum));
      // Same diff/period remapping as bugs, for code smells.
      aggregatedMeasuresMap.put("code_smells" + DIFF_SUFFIX, FormatUtils.getNumber(userLocale).format(codeSmellsPeriodSum));
      aggregatedMeasuresMap.put("code_smells" + PERIOD_OUTPUT_SUFFIX, FormatUtils.getNumber(userLocale).format(newCodeSmells));

      // SQALE (Technical Debt)
      double sqaleDebtRatioVal = sqaleIndexSum.get() / (nclocSum.get() * 30);
      // The ratio just computed is debt minutes over ncloc times 30; 600 minutes on 1,000 ncloc
      // gives 600 / 30,000 = 0.02, formatted as a percentage.
      aggregatedMeasuresMap.put("sqale_debt_ratio", FormatUtils.getPercentage(userLocale).format(sqaleDebtRatioVal));
      // Change in ratio is the current ratio minus the ratio with period debt and period code
      // removed. With 600 minutes, 150 period minutes, 1,000 ncloc and 100 new lines: 0.02 - 450 /
      // 27,000 ≈ 0.02 - 0.016667 = 0.003333.
      double sqaleDebtRatioPeriodVal = sqaleDebtRatioVal - (sqaleIndexSum.get() - sqaleIndexPeriodSum.get()) / ((nclocSum.get() - nclocPeriodSum.get()) * 30);
      aggregatedMeasuresMap.put("sqale_debt_ratio" + PERIOD_OUTPUT_SUFFIX, FormatUtils.getPercentage(userLocale).format(sqaleDebtRatioPeriodVal));
      // New-code ratio uses the same divisor of 30 per line, over the plain-key new-code debt and
      // new lines.
      double newSqaleDebtRatioVal = newTechnicalDebtSum.get() / (newLinesSum.get() * 30);
      aggregatedMeasuresMap.put("new_sqale_debt_ratio", FormatUtils.getPercentage(userLocale).format(newSqaleDebtRatioVal));

      // Line of Code
      aggregatedMeasuresMap.put("ncloc", FormatUtils.getNumber(userLocale).format(nclocSum.get()));
      // Output carries the new-lines period sum under "ncloc-period1".
      aggregatedMeasuresMap.put("ncloc" + PERIOD_OUTPUT_SUFFIX, FormatUtils.getNumber(userLocale).format(nclocPeriodSum.get()));

      // Duplications
      aggregatedMeasuresMap.put("duplicated_lines", FormatUtils.getNumber(userLocale).format(duplicatedLinesSum.get()));
      aggregatedMeasuresMap.put("duplicated_lines" + PERIOD_OUTPUT_SUFFIX, FormatUtils.getNumber(userLocale).format(duplicatedLinesPeriodSum.get()));
      // Density over total lines; 50 duplicated out of 1,000 lines gives 0.05.
      double duplicatedLinesDensityVal = duplicatedLinesSum.get() / linesSum.get();
      double duplicatedLinesDensityRestVal = 1- duplicatedLinesDensityVal;
      // The _value and _rest entries are scaled to 0–100 and formatted in US locale, while the
      // plain key holds a userLocale percentage; 0.05 becomes "5" and "95".
      aggregatedMeasuresMap.put("duplicated_lines_density" + VALUE, FormatUtils.getNumber(Locale.US).format(duplicatedLinesDensityVal * 100));
      aggregatedMeasuresMap.put("duplicated_lines_density" + REST, FormatUtils.getNumber(Locale.US).format(duplicatedLinesDensityRestVal * 100));
      aggregatedMeasuresMap.put("duplicated_lines_density", FormatUtils.getPercentage(userLocale).format(duplicatedLinesDensityVal));
      // Change is the density with period values added to both counts minus the current density;
      // 50 + 10 over 1,000 + 100 gives 60 / 1,100 ≈ 0.054545, minus 0.05 ≈ 0.004545.
      double duplicatedLinesDensityPeriodVal = ((duplicatedLinesSum.get()+duplicatedLinesPeriodSum.get())/(linesSum.get()+linesPeriodSum.get()))-duplicatedLinesDensityVal;
      aggregatedMeasuresMap.put("duplicated_lines_density" + PERIOD_OUTPUT_SUFFIX, FormatUtils.getPercentage(userLocale).format(duplicatedLinesDensityPeriodVal));

      // Comment Lines Density
      double commentLinesDensityVal = commentLines.get() / linesSum.get();
      // Comment density uses total lines as its base, the same as duplicated density.
      double commentLinesDensityRestVal = 1 - commentLinesDensityVal;
      aggregatedMeasuresMap.put("comment_lines_density" + VALUE, FormatUtils.getNumber(Locale.US).format(commentLinesDensityVal * 100));
      aggregatedMeasuresMap.put("comment_lines_density" + REST, FormatUtils.getNumber(Locale.US).format(commentLinesDensityRestVal * 100));
      aggregatedMeasuresMap.put("comment_lines_density", FormatUtils.getPercentage(userLocale).format(commentLinesDensityVal));
      // Here the period values are subtracted to get the earlier density, and that is taken from
      // the current one: 100 of 1,000 lines now and 80 of 900 before give 0.1 - 0.088889 ≈
      // 0.011111.
      double commentLinesDensityPeriodVal = commentLinesDensityVal-(commentLines.get()-commentLinesPeriod.get())/(linesSum.get()-linesPeriodSum.get());
      aggregatedMeasuresMap.put("comment_lines_density" + PERIOD_OUTPUT_SUFFIX, FormatUtils.getPercentage(userLocale).format(commentLinesDensityPeriodVal));

      // Coverage Sum
      double coverageVal = coverage.get();
      // The rest is the uncovered share; coverage 0.85 gives _value "85" and _rest "15".
      double coverageRestVal = 1-coverage.get();
      aggregatedMeasuresMap.put("coverage" + VALUE, FormatUtils.getNumber(Locale.US).format(coverageVal * 100));
      aggregatedMeasuresMap.put("coverage" + REST, FormatUtils.getNumber(Locale.US).format(coverageRestVal * 100));
      aggregatedMeasuresMap.put("coverage", FormatUtils.getPercentage(userLocale).format(coverageVal));
      // New-code coverage is written twice, here under the period key and again under
      // "new_coverage".
      aggregatedMeasuresMap.put("coverage" + PERIOD_OUTPUT_SUFFIX, FormatUtils.getPercentage(userLocale).format(newCoverage.get()));

      // Sums are divided by the number of keys given, not by how many projects reported the
      // rating, so a project without one pulls the average toward the value of zero.
      reliabilityRatingSum.set(reliabilityRatingSum.get() / componentKeys.size());
      securityRatingSum.set(securityRatingSum.get() / componentKeys.size());
      securityReviewRatingSum.set(securityReviewRatingSum.get() / componentKeys.size());
      maintainabilityRatingSum.set(maintainabilityRatingSum.get() / componentKeys.size());
      newReliabilityRatingSum.set(newReliabilityRatingSum.get() / componentKeys.size());
      newSecurityRatingSum.set(newSecurityRatingSum.get() / componentKeys.size());
      newSecurityReviewRatingSum.set(newSecurityReviewRatingSum.get() / componentKeys.size());
      newMaintainabilityRatingSum.set(newMaintainabilityRatingSum.get() / componentKeys.size());

      // Averaged numbers are turned back into grades by FormatUtils.doubleToRating.
      aggregatedMeasuresMap.put("reliability_rating", FormatUtils.doubleToRating(reliabilityRatingSum.get()));
      aggregatedMeasuresMap.put("security_rating", FormatUtils.doubleToRating(securityRatingSum.get()));
      aggregatedMeasuresMap.put("security_review_rating", FormatUtils.doubleToRating(securityReviewRatingSum.get()));
      aggregatedMeasuresMap.put("sqale_rating", FormatUtils.doubleToRating(maintainabilityRatingSum.get()));
      // Rating functions take 0–100 values, hence the scaling of the 0–1 ratios.
      aggregatedMeasuresMap.put("duplicated_lines_rating", FormatUtils.duplicatedLinesToRating(duplicatedLinesDensityVal*100));
      aggregatedMeasuresMap.put("coverage_rating", FormatUtils.coverageToRating(coverageVal*100));
      aggregatedMeasuresMap.put("new_reliability_rating", FormatUtils.doubleToRating(newReliabilityRatingSum.get()));
      aggregatedMeasuresMap.put("new_security_rating", FormatUtils.doubleToRating(newSecurityRatingSum.get()));
      aggregatedMeasuresMap.put("new_security_review_rating", FormatUtils.doubleToRating(newSecurityReviewRatingSum.get()));
      aggregatedMeasuresMap.put("new_maintainability_rating", FormatUtils.doubleToRating(newMaintainabilityRatingSum.get()));

      aggregatedMeasuresMap.put("blocker_violations", FormatUtils.getNumber(userLocale).format(blockerViolationsSum.get()));
      aggregatedMeasuresMap.put("classes", FormatUtils.getNumber(userLocale).format(classesSum.get()));
      aggregatedMeasuresMap.put("conditions_to_cover", FormatUtils.getNumber(userLocale).format(conditionsToCover.get()));
      aggregatedMeasuresMap.put("comment_lines", FormatUtils.getNumber(userLocale).format(commentLines.get()));
      aggregatedMeasuresMap.put("complexity", FormatUtils.getNumber(userLocale).format(complexitySum.get()));
      aggregatedMeasuresMap.put("critical_violations", FormatUtils.getNumber(userLocale).format(criticalViolationsSum.get()));
      aggregatedMeasuresMap.put("files", FormatUtils.getNumber(userLocale).format(filesSum.get()));
      aggregatedMeasuresMap.put("functions", FormatUtils.getNumber(userLocale).format(functionsSum.get()));
      aggregatedMeasuresMap.put("function_complexity", FormatUtils.getNumber(userLocale).format(functionComplexitySum.get()));
      aggregatedMeasuresMap.put("violations", FormatUtils.getNumber(userLocale).format(violationsSum.get()));
      aggregatedMeasuresMap.put("major_violations", FormatUtils.getNumber(userLocale).format(majorViolationsSum.get()));
      aggregatedMeasuresMap.put("minor_violations", FormatUtils.getNumber(userLocale).format(minorViolationsSum.get()));
      aggregatedMeasuresMap.put("info_violations", FormatUtils.getNumber(userLocale).format(infoViolationsSum.get()));
      aggregatedMeasuresMap.put("lines_to_cover", FormatUtils.getNumber(userLocale).format(linesToCover.get()));
      // The summed minute total is truncated to a whole number by longValue before being formatted
      // as a duration.
      aggregatedMeasuresMap.put("sqale_index", WorkDuration.format(WorkDuration.create(sqaleIndexSum.longValue())));
      aggregatedMeasuresMap.put("uncovered_conditions", FormatUtils.getNumber(userLocale).format(uncoveredConditions.get()));
      aggregatedMeasuresMap.put("uncovered_lines", FormatUtils.getNumber(userLocale).format(uncoveredLines.get()));
      aggregatedMeasuresMap.put("duplicated_blocks", FormatUtils.getNumber(userLocale).format(duplicatedBlocksSum.get()));
      aggregatedMeasuresMap.put("duplicated_files", FormatUtils.getNumber(userLocale).format(duplicatedFilesSum.get()));
      aggregatedMeasuresMap.put("new_blocker_violations", FormatUtils.getNumber(userLocale).format(newBlockerViolationsSum.get()));
      aggregatedMeasuresMap.put("new_bugs", FormatUtils.getNumber(userLocale).format(newBugs.get()));
      aggregatedMeasuresMap.put("new_code_smells", FormatUtils.getNumber(userLocale).format(newCodeSmells.get()));
      aggregatedMeasuresMap.put("new_conditions_to_cover", FormatUtils.getNumber(userLocale).format(newConditionsToCover.get()));
      aggregatedMeasuresMap.put("new_coverage", FormatUtils.getPercentage(userLocale).format(newCoverage.get()));
      aggregatedMeasuresMap.put("new_critical_violations", FormatUtils.getNumber(userLocale).format(newCriticalViolationsSum.get()));
      aggregatedMeasuresMap.put("new_violations", FormatUtils.getNumber(userLocale).format(newViolationsSum.get()));
      aggregatedMeasuresMap.put("new_lines", FormatUtils.getNumber(userLocale).format(newLinesSum.get()));
      aggregatedMeasuresMap.put("new_lines_to_cover", FormatUtils.getNumber(userLocale).format(newLinesToCover.get()));
      aggregatedMeasuresMap.put("new_major_violations", FormatUtils.getNumber(userLocale).format(newMajorViolationsSum.get()));
      aggregatedMeasuresMap.put("new_minor_violations", FormatUtils.getNumber(userLocale).format(newMinorViolationsSum.get()));
      aggregatedMeasuresMap.put("new_info_violations", FormatUtils.getNumber(userLocale).format(newInfoViolationsSum.get()));
      aggregatedMeasuresMap.put("new_security_hotspots", FormatUtils.getNumber(userLocale).format(newSecurityHotspots.get()));
      // New-code debt is formatted the same way as the total, from its truncated minute sum.
      aggregatedMeasuresMap.put("new_technical_debt", WorkDuration.format(WorkDuration.create(newTechnicalDebtSum.longValue())));
      aggregatedMeasuresMap.put("new_uncovered_conditions", FormatUtils.getNumber(userLocale).format(newUncoveredConditions.get()));
      aggregatedMeasuresMap.put("new_uncovered_lines", FormatUtils.getNumber(userLocale).format(newUncoveredLines.get()));
      aggregatedMeasuresMap.put("new_vulnerabilities", FormatUtils.getNumber(userLocale).format(newVulnerabilities.get()));
      // Same base of plain-key new lines as the new debt ratio.
      double newDuplicatedLinesDensityVal = (newDuplicatedLinesSum.get() / newLinesSum.get());
      aggregatedMeasuresMap.put("new_duplicated_lines_density", FormatUtils.getPercentage(userLocale).format(newDuplicatedLinesDensityVal));
      aggregatedMeasuresMap.put("new_duplicated_lines", FormatUtils.getNumber(userLocale).format(newDuplicatedLinesSum.get()));
      aggregatedMeasuresMap.put("new_duplicated_blocks", FormatUtils.getNumber(userLocale).format(newDuplicatedBlocksSum.get()));

      // Distribution maps go into the outer map as map values, which is why the result type is
      // Map<String, Object>.
      aggregated.put("reliability_rating_distribution", reliabilityRatingDistribution);
      aggregated.put("security_rating_distribution", securityRatingDistribution);
      aggregated.put("security_review_rating_distribution", securityReviewRatingDistribution);
      aggregated.put("sqale_rating_distribution", maintainabilityRatingDistribution);
      aggregated.put("size_rating_distribution", sizeDistribution);
      aggregated.put("duplicated_lines_rating_distribution", duplicatedLinesDensityDistribution);
      aggregated.put("coverage_rating_distribution", coverageDistribution);

    } catch (HttpException e) {
      // The HTTP exception is converted by ExceptionUtils rather than wrapped, so callers see
      // whatever mapping that helper applies.
      LOGGER.error("Error HTTP getting aggregated measures from ({}) with metrics ({}) ", componentKeys, metricKeys);
      throw ExceptionUtils.getSonarQubeException(e);
    } catch (Exception e) {
      // Also catches SonarQubeException from the per-project fetch and the branch lookup, which
      // are rewrapped with an aggregation message and the original as cause.
      LOGGER.error("Error getting aggregated measures from ({}) with metrics ({}) ", componentKeys, metricKeys);
      throw new SonarQubeException(String.format("Error getting aggregated measures: %s", e.getMessage()), e);
    }
    // Reached only on success, so the flat map is added after the distributions.
    aggregated.put("aggregatedMeasuresMap", aggregatedMeasuresMap);
    return aggregated;
  }

  /**
   * Routes a single key to the list overload, which fetches the default branch.
   */
  private List<SonarQubeMeasure> getMeasures(String componentKey, List<String> metricKeys) throws SonarQubeException {
    return getMeasures(Collections.singletonList(componentKey), metricKeys);
  }

  /**
   * One component request per key, each asking for the deduplicated metrics plus period data.
   * Every returned measure becomes a SonarQubeMetric formatted by its catalogue type, followed by
   * derived entries. Results are in key order. An HTTP failure is converted by ExceptionUtils;
   * anything else, including a measure whose metric is not in the catalogue, ends the call with a
   * SonarQubeException carrying only the message.
   */
  private List<SonarQubeMeasure> getMeasures(List<String> componentKeys, String branch, List<String> metricKeys) throws SonarQubeException {
    List<SonarQubeMeasure> sonarQubeMeasures = new ArrayList<>();
    // Catalogue is loaded once per call and used only to look up each measure's type; its failure
    // propagates before any component is requested.
    Map<String, Metric> sonarQubeMetrics = SonarQubeMetricManager.getMetrics(wsClient);
    try{
      // Keys are fetched one after another; an exception in any of them ends the whole call and
      // discards earlier results.
      componentKeys.forEach(componentKey -> {
        LOGGER.debug("getting measures for {}",componentKey);
        List<SonarQubeMetric> sonarQubeMetricList = new ArrayList<>();
        ComponentRequest componentRequest = new ComponentRequest();
        // Duplicate metric keys are removed before sending, keeping first-seen order.
        componentRequest.setMetricKeys(metricKeys.stream().distinct().collect(Collectors.toList()));
        componentRequest.setComponent(componentKey);
        // Period values come back only when this additional field is asked for; every "-periodN"
        // entry and the fallback to the first period depend on it.
        componentRequest.setAdditionalFields(Arrays.asList("periods"));
        // Null or empty means the server's default branch.
        if(branch!=null && !branch.isEmpty()){
          componentRequest.setBranch(branch);
        }
        LOGGER.debug("Component Request is ready...");
        Measures.ComponentWsResponse componentWsResponse = wsClient.measures().component(componentRequest);
        LOGGER.debug("Component Request done!");
        // Each metric's derived entries are appended before the metric itself, so the list order
        // per measure is derived first, then the main entry, with its period entries placed before
        // it.
        componentWsResponse.getComponent().getMeasuresList().forEach(measure -> {
          // Measures with no period data get an empty list, so the fallbacks and period loops
          // below do nothing.
          List<Measures.PeriodValue> periodValues = measure.getPeriods()==null?Collections.emptyList():measure.getPeriods().getPeriodsValueList();
          // The lookup result is dereferenced directly, so a metric missing from the catalogue
          // throws here and reaches the generic catch.
          String metricType = sonarQubeMetrics.get(measure.getMetric()).getType();
          SonarQubeMetric sonarQubeMetric = new SonarQubeMetric();
          sonarQubeMetric.setKey(measure.getMetric());
          sonarQubeMetric.setType(metricType);

          LOGGER.debug("Processing metric: {} ... type {}", measure.getMetric(), metricType);
          // ncloc additionally yields a "size_rating" entry computed from its raw value, typed
          // like ncloc.
          if ("ncloc".equals(measure.getMetric())) {
            SonarQubeMetric sonarQubeSizeMetric = new SonarQubeMetric();
            sonarQubeSizeMetric.setKey("size_rating");
            sonarQubeSizeMetric.setValue(FormatUtils.toSizeRating(measure.getValue()));
            sonarQubeSizeMetric.setType(metricType);
            sonarQubeMetricList.add(sonarQubeSizeMetric);
          }
          // The catalogue type chooses formatting; for example, a PERCENT value "72.5" becomes
          // "72.5" plus "coverage_value"/"coverage_rest" entries, while a RATING value becomes a
          // grade letter.
          switch (sonarQubeMetric.getType()){
            case "PERCENT":
              double percentValue = 0;
              // When the measure has no value of its own, the first period value is used; with
              // neither, the percentage stays 0.
              if (!measure.getValue().isEmpty()) {
                percentValue = Double.parseDouble(measure.getValue());
              } else if (measure.getValue().isEmpty() && !periodValues.isEmpty()) {
                percentValue = Double.parseDouble(periodValues.get(0).getValue());
              }
              // Rest is the remainder to 100, for example 72.5 gives 27.5.
              double percentRestValue = 100 - percentValue;

              // Set Duplicated Lines Rating value
              if("duplicated_lines_density".equals(sonarQubeMetric.getKey())){
                // Adds a duplicated-lines rating entry derived from the density.
                SonarQubeMetric sonarQubeDuplicatedLinesRatingMetric = new SonarQubeMetric();
                sonarQubeDuplicatedLinesRatingMetric.setKey("duplicated_lines_rating");
                sonarQubeDuplicatedLinesRatingMetric.setValue(FormatUtils.duplicatedLinesToRating(percentValue));
                sonarQubeDuplicatedLinesRatingMetric.setType(metricType);
                sonarQubeMetricList.add(sonarQubeDuplicatedLinesRatingMetric);
              }

              // Set Coverage Rating Metric value
              if("coverage".equals(sonarQubeMetric.getKey())){
                // Adds a coverage rating entry derived from the coverage percentage.
                SonarQubeMetric sonarQubeCoverageRatingMetric = new SonarQubeMetric();
                sonarQubeCoverageRatingMetric.setKey("coverage_rating");
                sonarQubeCoverageRatingMetric.setValue(FormatUtils.coverageToRating(percentValue));
                sonarQubeCoverageRatingMetric.setType(metricType);
                sonarQubeMetricList.add(sonarQubeCoverageRatingMetric);
              }


              // The main value is the number in userLocale, not a percent string; "72.5" shows as
              // "72,5" in a comma-decimal locale.
              sonarQubeMetric.setValue(FormatUtils.getNumber(userLocale).format(percentValue));

              // Companion entries use Locale.US so they are always dot-decimal regardless of the
              // user's locale.
              SonarQubeMetric sonarQubeMetricValue = new SonarQubeMetric();
              sonarQubeMetricValue.setKey(sonarQubeMetric.getKey()+VALUE);
              sonarQubeMetricValue.setValue(FormatUtils.getNumber(Locale.US).format(percentValue));
              sonarQubeMetricValue.setType(sonarQubeMetric.getType());
              sonarQubeMetricList.add(sonarQubeMetricValue);

              SonarQubeMetric sonarQubeMetricRest = new SonarQubeMetric();
              sonarQubeMetricRest.setKey(sonarQubeMetric.getKey()+REST);
              sonarQubeMetricRest.setValue(FormatUtils.getNumber(Locale.US).format(percentRestValue));
              sonarQubeMetricRest.setType(sonarQubeMetric.getType());
              sonarQubeMetricList.add(sonarQubeMetricRest);

              // Period percentages arrive as 0–100 numbers and are divided by 100 before
              // percentage formatting, for example "5" becomes 5%.
              periodValues.forEach(period -> sonarQubeMetricList.add(
                createPeriodMetric(sonarQubeMetric.getKey(),
                  sonarQubeMetric.getType(),
                  FormatUtils.getPercentage(userLocale).format(Double.parseDouble(period.getValue()) / 100),
                  period.getIndex())
              ));
              break;
            case "RATING":
              // Defaults to grade "A" when neither the measure nor its periods carry a value.
              sonarQubeMetric.setValue("A");
              if (!measure.getValue().isEmpty()) {
                sonarQubeMetric.setValue(FormatUtils.toRating(measure.getValue()));
              } else if (measure.getValue().isEmpty() && !periodValues.isEmpty()) {
                sonarQubeMetric.setValue(FormatUtils.toRating(periodValues.get(0).getValue()));
              }
              // Every period value is also converted to a grade, one entry per period index.
              periodValues.forEach(period -> sonarQubeMetricList.add(
                createPeriodMetric(sonarQubeMetric.getKey(),
                  sonarQubeMetric.getType(),
                  FormatUtils.toRating(period.getValue()),
                  period.getIndex())));
              break;
            case "WORK_DUR":
              // Durations arrive as whole numbers, parsed with Long.parseLong; an empty value with
              // no periods stays 0.
              long value = 0;
              if (!measure.getValue().isEmpty()) {
                value = Long.parseLong(measure.getValue());
              } else if (measure.getValue().isEmpty() && !periodValues.isEmpty()) {
                value = Long.parseLong(periodValues.get(0).getValue());
              }
              // Stored as a formatted duration string, which the aggregation later decodes back to
              // minutes.
              sonarQubeMetric.setValue(WorkDuration.format(WorkDuration.create(value)));
              periodValues.forEach(period -> {
                WorkDuration wd = WorkDuration.create(Long.parseLong(period.getValue()));
                SonarQubeMetric sonarQubeMetricPeriod = createPeriodMetric(sonarQubeMetric.getKey(),
                  sonarQubeMetric.getType(),
                  WorkDuration.format(wd),
                  period.getIndex());
                sonarQubeMetricList.add(sonarQubeMetricPeriod);
              });
              break;
            case "INT":
              // Integers are formatted in userLocale, so grouping separators may appear and the
              // aggregation must parse with the same locale.
              int intValue = 0;
              if (!measure.getValue().isEmpty()) {
                intValue = Integer.parseInt(measure.getValue());
              } else if (measure.getValue().isEmpty() && !periodValues.isEmpty()) {
                intValue = Integer.parseInt(periodValues.get(0).getValue());
              }
              sonarQubeMetric.setValue(FormatUtils.getNumber(userLocale).format(intValue));
              periodValues.forEach( period -> {
                // Empty period values become 0 here, unlike the main value, which only falls back
                // to the first period.
                int periodValue = period.getValue().isEmpty() ? 0 : Integer.parseInt(period.getValue());
                sonarQubeMetricList.add(createPeriodMetric(
                  sonarQubeMetric.getKey(),
                  sonarQubeMetric.getType(), FormatUtils.getNumber(userLocale).format(periodValue),
                  period.getIndex()));
              });
              break;
            case "FLOAT":
              // FLOAT mirrors INT but parses doubles, so fractional values keep their decimals in
              // the formatted text.
              double floatValue = 0L;
              if (!measure.getValue().isEmpty()) {
                floatValue = Double.parseDouble(measure.getValue());
              } else if (measure.getValue().isEmpty() && !periodValues.isEmpty()) {
                floatValue = Double.parseDouble(periodValues.get(0).getValue());
              }
              sonarQubeMetric.setValue(FormatUtils.getNumber(userLocale).format(floatValue));
              periodValues.forEach( period -> {
                double periodValue = period.getValue().isEmpty() ? 0L : Double.parseDouble(period.getValue());
                sonarQubeMetricList.add(createPeriodMetric(
                  sonarQubeMetric.getKey(),
                  sonarQubeMetric.getType(), FormatUtils.getNumber(userLocale).format(periodValue),
                  period.getIndex()));
              });
              break;
            default:
              // Unlisted types keep the server's raw string with no period entries.
              sonarQubeMetric.setValue(measure.getValue());
              break;
          }
          // The main metric is added last, after any derived or period entries.
          sonarQubeMetricList.add(sonarQubeMetric);
        });

        // One measure object per component, named by the server response rather than the requested
        // key.
        SonarQubeMeasure sonarQubeMeasure = new SonarQubeMeasure();
        sonarQubeMeasure.setComponentKey(componentKey);
        sonarQubeMeasure.setComponentName(componentWsResponse.getComponent().getName());
        sonarQubeMeasure.setSonarQubeMetricList(sonarQubeMetricList);
        sonarQubeMeasures.add(sonarQubeMeasure);
      });
    } catch(HttpException e) {
      // Logged at debug level only; the converted exception carries the failure to the caller.
      LOGGER.debug(String.format("Error getting measures from (%s), with metrics (%s) ", componentKeys, metricKeys));
      throw ExceptionUtils.getSonarQubeException(e);
    } catch (Exception e) {
      LOGGER.debug(String.format("Error getting measures from (%s), with metrics (%s) ", componentKeys, metricKeys));
      // This wrapper is built without the original exception as cause, so only its message
      // survives.
      throw new SonarQubeException(String.format("Error getting measures: %s", e.getMessage()));
    }
    // Dumps every metric at debug level before returning.
    printMeasuresMap(sonarQubeMeasures);
    return sonarQubeMeasures;
  }

  /**
   * Returns a new map with only this metric's grade, its count raised by one; the caller merges it
   * with putAll. A grade not preset in the map starts from zero, so it enters the distribution
   * with 1.
   */
  private Map<String, Integer> processDistribution(Map<String, Integer> distribution, SonarQubeMetric metric) {
    Map<String, Integer> distributionMap = new HashMap<>();
    int count = distribution.get(metric.getValue()) == null ? 0 : distribution.get(metric.getValue());
    distributionMap.put(metric.getValue(), count + 1);
    return distributionMap;
  }

  /**
   * Every listed key maps to the same initial count; duplicate keys collapse into one entry.
   */
  private Map<String, Integer> createDistributionMap(List<String> keys, int initialValue) {
    Map<String, Integer> map = new HashMap<>();
    keys.forEach(key -> map.put(key, initialValue));
    return map;
  }

  /**
   * Logs each created entry at debug level as it is built.
   */
  private SonarQubeMetric createSonarQubeMetric(String key, String type, String value){
    SonarQubeMetric metric = new SonarQubeMetric();
    metric.setKey(key);
    metric.setValue(value);
    metric.setType(type);
    LOGGER.debug("{}   value: {}", metric.getKey(), metric.getValue());
    return metric;
  }
  /**
   * Period keys are "<key>-period<index>", for example "bugs" with index 1 gives "bugs-period1";
   * the aggregation's suffix constants rely on this exact form.
   */
  private SonarQubeMetric createPeriodMetric(String key, String type, String value, int index){
    return createSonarQubeMetric(key+"-period"+index, type, value);
  }

  /**
   * Output only; the list is not modified.
   */
  private static void printMeasuresMap(List<SonarQubeMeasure> sonarQubeMeasures) {
    sonarQubeMeasures.forEach(projectMeasures -> {
      projectMeasures.getSonarQubeMetricList().forEach(
        metric -> LOGGER.debug("Metric Key: {} ... Metric Value: {}", metric.getKey(), metric.getValue()));
    });
  }

  /**
   * Requests page one of the metric history and, when the total exceeds the page size, requests
   * the remaining pages with the same filters. All pages are merged per metric key. Branch and
   * start point are sent only when ParamsUtils.hasValue accepts them. Failures are converted or
   * wrapped like the other calls.
   */
  public SonarQubeHistoryMeasure  getHistoryMeasures(String componentKey,
                                              String branch,
                                              List<String> metricKeys,
                                              String from) throws SonarQubeException {
    SonarQubeHistoryMeasure sonarQubeHistoryMeasures = new SonarQubeHistoryMeasure();
    Map<String, List<SonarQubeHistoryMetricValue>> measureMapValues = new HashMap<>();
    try{
      LOGGER.debug("getting history measures for {}",componentKey);
      // Page numbering starts at 1; the first response also carries the paging totals used to
      // decide on more requests.
      SearchHistoryRequest request = createSearchHistoryRequest(branch, metricKeys, componentKey, from, 1);
      LOGGER.debug("Search History Request is ready...");

      Measures.SearchHistoryResponse response = wsClient.measures().searchHistory(request);
      LOGGER.debug("Search History Response  done!");
      // Copied into a new list so later pages can be appended to it.
      List<Measures.SearchHistoryResponse.HistoryMeasure>  historyMeasures = new ArrayList<>(response.getMeasuresList());
      if( responseHasPagingAndMoreItemsThanPageSize(response)){
        // Page count is floor(total / pageSize) + 1; with a total of 2,500 and a page size of
        // 1,000 this gives 2 + 1 = 3, so pages 2 and 3 are requested.
        int pages = (int)Math.floor((double)response.getPaging().getTotal()/response.getPaging().getPageSize())+1;
        for (int page = 2; page <= pages; page++) {
          // Each later page holds the next values of the same metrics.
          SearchHistoryRequest additionalRequest = createSearchHistoryRequest(branch, metricKeys, componentKey, from, page);
          additionalRequest.setPs(HISTORY_MEASURE_PAGE_SIZE_PARAM);
          additionalRequest.setP(Integer.toString(page));
          historyMeasures.addAll(wsClient.measures().searchHistory(additionalRequest).getMeasuresList());
        }
      }
      // Later pages repeat metric keys, so their values are appended to the lists begun on page
      // one.
      measureMapValues.putAll(getHistoryMeasuresMapList(historyMeasures));
      sonarQubeHistoryMeasures.setComponentKey(componentKey);
      sonarQubeHistoryMeasures.setHistoryMetricMapValues(measureMapValues);
    } catch(HttpException e) {
      LOGGER.debug(String.format("Error getting history measures from (%s), with metrics (%s) ", componentKey, metricKeys));
      throw ExceptionUtils.getSonarQubeException(e);
    } catch (Exception e) {
      LOGGER.debug(String.format("Error getting history measures from (%s), with metrics (%s) ", componentKey, metricKeys));
      // The message embeds the exception's string form, and the exception itself is not attached
      // as cause.
      throw new SonarQubeException(String.format("Error getting history measures: %s", e));
    }
    return sonarQubeHistoryMeasures;
  }

  /**
   * Each metric maps to its values in server order. A repeated metric in the input, as on a later
   * page, adds its values to the earlier list.
   */
  private Map<String, List<SonarQubeHistoryMetricValue>> getHistoryMeasuresMapList(List<Measures.SearchHistoryResponse.HistoryMeasure> historyMeasures) {
    // Map keyed by metric; each list keeps server order within a page and page order across pages.
    Map<String, List<SonarQubeHistoryMetricValue>> map = new HashMap<>();
    for(Measures.SearchHistoryResponse.HistoryMeasure measure:historyMeasures){
      List<SonarQubeHistoryMetricValue> measureValues = new ArrayList<>();
      String metricKey = measure.getMetric();
      for(Measures.SearchHistoryResponse.HistoryValue historyValue:measure.getHistoryList()){
        SonarQubeHistoryMetricValue value = new SonarQubeHistoryMetricValue();
        value.setDate(historyValue.getDate());
        value.setValue(historyValue.getValue());
        value.setMetricKey(metricKey);
        measureValues.add(value);
      }
      // Appends to the existing list for a repeated metric instead of replacing it.
      map.computeIfAbsent(metricKey, key -> new ArrayList<>()).addAll(measureValues);
    }
    return map;
  }

  /**
   * Paging info may be absent; without it the first page is treated as complete.
   */
  private boolean responseHasPagingAndMoreItemsThanPageSize(Measures.SearchHistoryResponse response) {
    return response.hasPaging() && response.getPaging().getTotal() > response.getPaging().getPageSize();
  }

  /**
   * Shared builder for first and later pages, so each page uses the same branch, metrics,
   * component and start point.
   */
  private static SearchHistoryRequest createSearchHistoryRequest(String branch, List<String> metricKeys, String componentKey, String from, int page) {
    SearchHistoryRequest request = new SearchHistoryRequest();
    if( ParamsUtils.hasValue(branch)){
      request.setBranch(branch);
    }
    // Duplicate metric names are removed, keeping first-seen order.
    request.setMetrics(metricKeys.stream().distinct().collect(Collectors.toList()));
    request.setComponent(componentKey);
    // Page number and size are sent as strings because the request API takes them that way.
    request.setP(Integer.toString(page));
    request.setPs(HISTORY_MEASURE_PAGE_SIZE_PARAM);
    if( ParamsUtils.hasValue(from)){
      request.setFrom(from);
    }
    return request;
  }
}
