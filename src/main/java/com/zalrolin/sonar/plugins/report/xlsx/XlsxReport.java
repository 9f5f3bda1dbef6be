/*
 * Builds an Excel report for one SonarQube project and branch by filling a workbook copied from a
 * bundled template. generateXlsx resolves the output path and opens the template chosen by locale
 * language and trial flag. It then gathers project data, measures and the issue breakdown through
 * one web-service client, and fills four tabs in turn: executive summary, issues by rule, issue
 * list and security hotspots. Each sheet step wraps any failure in ZalrolinReportException naming
 * the step, and the entry point logs it and ends the run with -1. In trial mode each list tab
 * stops after five data rows.
 */
package com.zalrolin.sonar.plugins.report.xlsx;

import com.zalrolin.sonar.plugins.report.manager.AppManager;
import com.zalrolin.sonar.plugins.report.manager.AppManagerImpl;
import com.zalrolin.sonar.plugins.report.model.ZalrolinReportException;
import com.zalrolin.sonar.plugins.report.util.ParamUtils;
import com.zalrolin.sonar.plugins.report.util.PdfUtils;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;
import com.google.protobuf.ProtocolStringList;

import es.lornelio.api.SonarQubeHotspotsPerCategory;
import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeIssuesPerRule;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.managers.SonarQubeHotspotManager;
import es.lornelio.managers.SonarQubeIssueManager;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeRuleManager;
import es.lornelio.utils.FormatUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.Qualitygates;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.hotspots.ShowRequest;

/**
 * A utility class to dynamically create XLSX (Excel) reports
 */
public class XlsxReport {
    private static final Logger LOG = LoggerFactory.getLogger(XlsxReport.class);
    /**
     * Classpath resource paths of the four bundled templates. getXlsxTemplate picks the Spanish
     * pair when the locale language is "es" and the trial pair for trial requests, so the template
     * holds headers, labels and cell layout.
     */
    private static final String DEFAULT_XLSX_TEMPLATE = "/static/templates/excel-report_en.xlsx";
    private static final String DEFAULT_TRIAL_XLSX_TEMPLATE = "/static/templates/trial-excel-report_en.xlsx";
    private static final String SPANISH_XLSX_TEMPLATE = "/static/templates/excel-report_es.xlsx";
    private static final String SPANISH_TRIAL_XLSX_TEMPLATE = "/static/templates/trial-excel-report_es.xlsx";
    /**
     * Text written to the quality gate cell: PASSED only for status OK, FAILED for any other
     * status.
     */
    private static final String QUALITY_GATE_PASSED_TEXT = "PASSED";
    private static final String QUALITY_GATE_FAILED_TEXT = "FAILED";
    /**
     * Maximum data rows per list sheet in trial mode. The check after each row breaks once the
     * counter exceeds it, so only rows 1 to 5 are filled.
     */
    private static final int DEFAULT_EVALUATION_ROWS_LIMIT = 5;
    /**
     * Appended to an output path that lacks it, and used for the default file name built from the
     * project key.
     */
    public static final String XLSX_EXTENSION = ".xlsx";

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private XlsxReport() {
    }

    /**
     * Main method used to produce the XLSX (Excel) reports
     *
     * @param project          project to evaluate
     * @param branch           branch name
     * @param sonarToken       SonarQube user token
     * @param locale           Locale object
     * @param outputFileParam  provided output parameter by the user
     * @param trial            is it a trial report request?
     */
    public static void generateXlsx(String project, String branch, String sonarToken, Locale locale,
                                    String outputFileParam, boolean trial) {

        // Obtained before the try so both catch blocks can end the run through it with exit code
        // -1.
        AppManager appManager = AppManagerImpl.getInstance();

        // Get workbook template
        try (Workbook workbook = getWorkbook(locale, trial)) {

            // If an output argument was provided, the desired name/path for the output file is created
            String xlsxPath = project.replace(':', '-') + XLSX_EXTENSION;
            // The default name is the project key with every colon turned into a dash, so
            // "org:app" gives "org-app.xlsx". A non-empty output parameter replaces it:
            // "out/report" becomes "out/report.xlsx", while "out/r.xlsx" is kept as given.
            if (outputFileParam != null && !outputFileParam.isEmpty()) {
                // If the provided output path argument has a non-xlsx extension, .xlsx is added
                String nonXlsxExtension = outputFileParam.endsWith(XLSX_EXTENSION) ? "" : XLSX_EXTENSION;
                xlsxPath = outputFileParam + nonXlsxExtension;
            }

            //Get timestamp for elapsed time
            Instant start = Instant.now();

            // One client is shared by all managers and sheet steps, so every request uses the same
            // token.
            WsClient wsClient = ReportUtils.getWsClient(sonarToken);
            // SonarQube measure manager reference creation
            SonarQubeMeasureManager measureManager = new SonarQubeMeasureManager(wsClient, locale);
            // SonarQube issue manager reference creation
            SonarQubeIssueManager issueManager = new SonarQubeIssueManager(wsClient, locale);
            // SonarQube project manager reference creation
            SonarQubeProjectManager projectManager = new SonarQubeProjectManager(wsClient, locale);

            // Basic info Object
            SonarQubeProject sonarQubeProject = ReportUtils.getBasicProjectInformation(wsClient, project);

            // Getting project branches
            List<ProjectBranches.Branch> branches = projectManager.getProjectBranches(project);
            // The branch list and main branch must be stored before the fallback below, which
            // reads the main branch name from the project object.
            sonarQubeProject.setSonarQubeBranchList(branches);
            // Getting project main branch
            sonarQubeProject.setMainBranch(projectManager.getProjectMainBranch(branches));

            //Branch fallback
            if (branch == null || branch.isEmpty() || !ReportUtils.branchExists(wsClient, project, branch) ) {
                // A null, empty or unknown branch falls back to the main branch. The existence
                // check runs only for a non-empty name, and every later request and the branch
                // cell use this resolved name.
                branch = sonarQubeProject.getMainBranch().getName();
            }

            // Getting project last analysis
            sonarQubeProject.setLastAnalysis(projectManager.getProjectAnalysisDate(project, branch));

            // Getting project quality gate status
            sonarQubeProject.setQualityGate(
                    projectManager.getProjectStatusResponse(project, branch).getProjectStatus()
            );

            // Project measures
            Map<String, String> measure = measureManager.getMeasuresMap( project, branch, PdfUtils.METRIC_KEYS);
            // Issue Breakdown object
            SonarQubeIssuesBreakdown sonarQubeIssuesBreakdown = issueManager.getIssueBreakdown( project, branch, true);

            // Sheet Creation
            Instant executiveStart = Instant.now();
            // Sheets are filled in a fixed order and each is timed separately. Elapsed seconds
            // come from integer division of milliseconds, so 1999 ms is logged as 1 s. A failure
            // in one sheet skips the rest and the save.
            generateExecutiveSummarySheet(workbook,branch,measure,sonarQubeIssuesBreakdown,sonarQubeProject,locale);
            long executiveElapsed = Duration.between(executiveStart, Instant.now()).toMillis() / 1000;
            LOG.info("Executive Summary Sheet generated for {} ( Elapsed time: {} s )", project, executiveElapsed);

            Instant issuesRuleStart = Instant.now();
            // Receives the per-rule list from the same breakdown used for the summary totals, so
            // totals and rule rows come from one fetch.
            generateIssuesByRuleSheet(workbook,sonarQubeIssuesBreakdown.getSonarQubeIssuesPerRuleBySeverity(),wsClient,trial);
            long issuesRuleElapsed = Duration.between(issuesRuleStart, Instant.now()).toMillis() / 1000;
            LOG.info("Issues by Rule Sheet generated for {} ( Elapsed time: {} s )", project, issuesRuleElapsed);

            Instant issuesBreakdownStart = Instant.now();
            // The project key is passed so component keys can be shortened to paths inside the
            // project.
            generateIssuesBreakdownSheet(project,workbook,sonarQubeIssuesBreakdown,trial);
            long issuesBreakdownElapsed = Duration.between(issuesBreakdownStart, Instant.now()).toMillis() / 1000;
            LOG.info("Issues Breakdown Sheet generated for {} ( Elapsed time: {} s )", project, issuesBreakdownElapsed);

            Instant hotspotsBreakdownStart = Instant.now();
            // Unlike the other steps, this one receives the resolved branch and the client and
            // fetches its hotspot data itself.
            generateSecurityHotspotsBreakdownSheet(project,branch,workbook,wsClient,trial);
            long hotspotsBreakdownElapsed = Duration.between(hotspotsBreakdownStart, Instant.now()).toMillis() / 1000;
            LOG.info("Security Hotspots Breakdown Sheet generated for {} ( Elapsed time: {} s )", project, hotspotsBreakdownElapsed);

            //Saving Excel File
            // A FileNotFoundException is thrown when access to the given file is denied or a folder with the same
            // name exists
            try (FileOutputStream fos = new FileOutputStream(xlsxPath)) {
                //Saving file
                Instant saveStart = Instant.now();
                LOG.info("Saving Excel Report file...");
                // The FileOutputStream truncates any existing file at the path. This inner stream
                // is closed before the total time is logged, while the workbook is closed by the
                // outer try.
                workbook.write(fos);
                long saveElapsed = Duration.between(saveStart, Instant.now()).toMillis() / 1000;
                LOG.info("Excel Report file saved. ( Elapsed time: {} s )",saveElapsed);
            }

            //Retrieving Elapsed Time
            long elapsed = Duration.between(start, Instant.now()).toMillis() / 1000;
            LOG.info("Excel Report generated for {} ( Elapsed time: {} s )",project, elapsed);
        } catch (ZalrolinReportException e) {
            // Sheet failures arrive wrapped with the step name. The message goes to error level
            // and the stack trace only to debug.
            LOG.error("Error generating {} sheet for Excel Report, reason: {}", e.getStep(), e.getMessage());
            LOG.debug("Error generating {} sheet for Excel Report", e.getStep(), e);
            appManager.exit(-1);
        } catch (Exception e) {
            // Any other failure, such as a missing template, a request error before the sheets or
            // a write error, is reported against the project and also ends the run with -1.
            LOG.error("Error generating Excel report for {}, reason: {}", project, e.getMessage());
            LOG.debug("Error generating Excel report for {}", project, e);
            appManager.exit(-1);
        }

    }

    /**
     * Fills fixed cells of the summary tab, located through XlsxReportField, from the quality
     * gate, project data, measure map and issue breakdown. Every value is written as text, and any
     * exception is rethrown labelled "Executive Summary".
     */
    private static void generateExecutiveSummarySheet( Workbook wb,
                                                       String branch,
                                                       Map<String,String> measureMap,
                                                       SonarQubeIssuesBreakdown issuesBreakdown,
                                                       SonarQubeProject sonarQubeProject,
                                                       Locale locale)  throws ZalrolinReportException {
        try {

            // Constants
            String period = "-period1";
            // New-code measures are read with this suffix, so "new_bugs" is looked up as
            // "new_bugs-period1". When the key is absent, the cell shows the dash.
            String empty = "-";
            String percentage = "%";

            // Any status other than OK is shown as FAILED.
            String qualityGate = ( sonarQubeProject.getQualityGate().getStatus() == Qualitygates.ProjectStatusResponse.Status.OK ) ? QUALITY_GATE_PASSED_TEXT : QUALITY_GATE_FAILED_TEXT;

            // Sheet Creation
            Sheet sheet = XlsxUtils.getSheet(wb,XlsxReportTab.SUMMARY);

            // Overall Section
            XlsxUtils.getCell(sheet,XlsxReportField.PROJECT_NAME).setCellValue(sonarQubeProject.getName());
            XlsxUtils.getCell(sheet,XlsxReportField.BRANCH_NAME).setCellValue(branch);
            // These overall values use plain get, so unlike the new-code section they have no dash
            // default.
            XlsxUtils.getCell(sheet,XlsxReportField.SIZE_RATING).setCellValue(measureMap.get("size_rating"));
            XlsxUtils.getCell(sheet,XlsxReportField.NCLOC).setCellValue(measureMap.get("ncloc"));
            XlsxUtils.getCell(sheet,XlsxReportField.PROJECT_VERSION).setCellValue( ParamUtils.getProjectVersion( sonarQubeProject, true) );
            XlsxUtils.getCell(sheet,XlsxReportField.ANALYSIS_DATE).setCellValue( sonarQubeProject.getLastAnalysis() );
            XlsxUtils.getCell(sheet,XlsxReportField.QUALITY_GATE).setCellValue(qualityGate);
            XlsxUtils.getCell(sheet,XlsxReportField.RELIABILITY_RATING).setCellValue(measureMap.get("reliability_rating"));
            XlsxUtils.getCell(sheet,XlsxReportField.SECURITY_RATING).setCellValue(measureMap.get("security_rating"));
            XlsxUtils.getCell(sheet,XlsxReportField.MAINTAINABILITY_RATING).setCellValue(measureMap.get("sqale_rating"));
            XlsxUtils.getCell(sheet,XlsxReportField.BUGS).setCellValue(measureMap.get("bugs"));
            XlsxUtils.getCell(sheet,XlsxReportField.VULNERABILITIES).setCellValue(measureMap.get("vulnerabilities"));
            XlsxUtils.getCell(sheet,XlsxReportField.CODE_SMELLS).setCellValue(measureMap.get("code_smells"));
            XlsxUtils.getCell(sheet,XlsxReportField.SECURITY_HOTSPOTS).setCellValue(measureMap.get("security_hotspots"));
            // The percent sign is appended to the raw measure text, so "3.2" becomes "3.2%".
            XlsxUtils.getCell(sheet,XlsxReportField.DEBT_RATIO).setCellValue(measureMap.get("sqale_debt_ratio")+percentage);

            // New Code Section
            XlsxUtils.getCell(sheet,XlsxReportField.RELIABILITY_NEW_CODE).setCellValue(measureMap.getOrDefault("new_reliability_rating"+period,empty));
            XlsxUtils.getCell(sheet,XlsxReportField.SECURITY_NEW_CODE).setCellValue(measureMap.getOrDefault("new_security_rating"+period,empty));
            XlsxUtils.getCell(sheet,XlsxReportField.MAINTAINABILITY_NEW_CODE).setCellValue(measureMap.getOrDefault("new_maintainability_rating"+period,empty));
            XlsxUtils.getCell(sheet,XlsxReportField.BUGS_NEW_CODE).setCellValue(measureMap.getOrDefault("new_bugs"+period,empty));
            XlsxUtils.getCell(sheet,XlsxReportField.VULNERABILITIES_NEW_CODE).setCellValue(measureMap.getOrDefault("new_vulnerabilities"+period,empty));
            XlsxUtils.getCell(sheet,XlsxReportField.CODE_SMELLS_NEW_CODE).setCellValue(measureMap.getOrDefault("new_code_smells"+period,empty));
            XlsxUtils.getCell(sheet,XlsxReportField.SECURITY_HOTSPOTS_NEW_CODE).setCellValue(measureMap.getOrDefault("new_security_hotspots"+period,empty));
            XlsxUtils.getCell(sheet,XlsxReportField.DEBT_RATIO_NEW_CODE).setCellValue(measureMap.getOrDefault("new_sqale_debt_ratio"+period,empty));

            // Issues Breakdown Section
            int blockerBugsTotal = issuesBreakdown.getTotalBlockerBugsIssues().intValue();
            // Each total is narrowed to int and formatted with FormatUtils' number format for the
            // locale, so these cells hold locale-formatted strings rather than numeric values.
            int blockerVulnerabilitiesTotal = issuesBreakdown.getTotalBlockerVulnerabilitiesIssues().intValue();
            int blockerCodeSmellsTotal = issuesBreakdown.getTotalBlockerCodeSmellsIssues().intValue();
            int criticalBugsTotal = issuesBreakdown.getTotalCriticalBugsIssues().intValue();
            int criticalVulnerabilitiesTotal = issuesBreakdown.getTotalCriticalVulnerabilitiesIssues().intValue();
            int criticalCodeSmellsTotal = issuesBreakdown.getTotalCriticalCodeSmellsIssues().intValue();
            int majorBugsTotal = issuesBreakdown.getTotalMajorBugsIssues().intValue();
            int majorVulnerabilitiesTotal = issuesBreakdown.getTotalMajorVulnerabilitiesIssues().intValue();
            int majorCodeSmellsTotal = issuesBreakdown.getTotalMajorCodeSmellsIssues().intValue();
            int minorBugsTotal = issuesBreakdown.getTotalMinorBugsIssues().intValue();
            int minorVulnerabilitiesTotal = issuesBreakdown.getTotalMinorVulnerabilitiesIssues().intValue();
            int minorCodeSmellsTotal = issuesBreakdown.getTotalMinorCodeSmellsIssues().intValue();
            int infoBugsTotal = issuesBreakdown.getTotalInfoBugsIssues().intValue();
            int infoVulnerabilitiesTotal = issuesBreakdown.getTotalInfoVulnerabilitiesIssues().intValue();
            int infoCodeSmellsTotal = issuesBreakdown.getTotalInfoCodeSmellsIssues().intValue();
            XlsxUtils.getCell(sheet,XlsxReportField.BLOCKER_BUGS).setCellValue(FormatUtils.getNumber(locale).format(blockerBugsTotal));
            XlsxUtils.getCell(sheet,XlsxReportField.BLOCKER_VULNERABILITIES).setCellValue(FormatUtils.getNumber(locale).format(blockerVulnerabilitiesTotal));
            XlsxUtils.getCell(sheet,XlsxReportField.BLOCKER_CODE_SMELLS).setCellValue(FormatUtils.getNumber(locale).format(blockerCodeSmellsTotal));
            XlsxUtils.getCell(sheet,XlsxReportField.CRITICAL_BUGS).setCellValue(FormatUtils.getNumber(locale).format(criticalBugsTotal));
            XlsxUtils.getCell(sheet,XlsxReportField.CRITICAL_VULNERABILITIES).setCellValue(FormatUtils.getNumber(locale).format(criticalVulnerabilitiesTotal));
            XlsxUtils.getCell(sheet,XlsxReportField.CRITICAL_CODE_SMELLS).setCellValue(FormatUtils.getNumber(locale).format(criticalCodeSmellsTotal));
            XlsxUtils.getCell(sheet,XlsxReportField.MAJOR_BUGS).setCellValue(FormatUtils.getNumber(locale).format(majorBugsTotal));
            XlsxUtils.getCell(sheet,XlsxReportField.MAJOR_VULNERABILITIES).setCellValue(FormatUtils.getNumber(locale).format(majorVulnerabilitiesTotal));
            XlsxUtils.getCell(sheet,XlsxReportField.MAJOR_CODE_SMELLS).setCellValue(FormatUtils.getNumber(locale).format(majorCodeSmellsTotal));
            XlsxUtils.getCell(sheet,XlsxReportField.MINOR_BUGS).setCellValue(FormatUtils.getNumber(locale).format(minorBugsTotal));
            XlsxUtils.getCell(sheet,XlsxReportField.MINOR_VULNERABILITIES).setCellValue(FormatUtils.getNumber(locale).format(minorVulnerabilitiesTotal));
            XlsxUtils.getCell(sheet,XlsxReportField.MINOR_CODE_SMELLS).setCellValue(FormatUtils.getNumber(locale).format(minorCodeSmellsTotal));
            XlsxUtils.getCell(sheet,XlsxReportField.INFO_BUGS).setCellValue(FormatUtils.getNumber(locale).format(infoBugsTotal));
            XlsxUtils.getCell(sheet,XlsxReportField.INFO_VULNERABILITIES).setCellValue(FormatUtils.getNumber(locale).format(infoVulnerabilitiesTotal));
            XlsxUtils.getCell(sheet,XlsxReportField.INFO_CODE_SMELLS).setCellValue(FormatUtils.getNumber(locale).format(infoCodeSmellsTotal));

            // Test Coverage and Duplications Section
            XlsxUtils.getCell(sheet,XlsxReportField.COVERAGE).setCellValue(measureMap.getOrDefault("coverage",empty)+percentage);
            // Coverage and duplication density get a percent sign even when defaulted, so a
            // missing value shows as "-%". The new-code variants below carry no percent sign.
            XlsxUtils.getCell(sheet,XlsxReportField.DUPLICATIONS).setCellValue(measureMap.getOrDefault("duplicated_lines_density","-")+percentage);
            XlsxUtils.getCell(sheet,XlsxReportField.DUPLICATED_BLOCKS).setCellValue(measureMap.getOrDefault("duplicated_blocks",empty));
            XlsxUtils.getCell(sheet,XlsxReportField.UNIT_TESTS).setCellValue(measureMap.getOrDefault("tests",empty));
            XlsxUtils.getCell(sheet,XlsxReportField.COVERAGE_NEW_CODE).setCellValue(measureMap.getOrDefault("new_coverage"+period,empty));
            XlsxUtils.getCell(sheet,XlsxReportField.DUPLICATIONS_NEW_CODE).setCellValue(measureMap.getOrDefault("new_duplicated_lines_density"+period,empty));

        } catch (Exception e) {
            // This step name is what the entry point logs as the failing sheet.
            throw new ZalrolinReportException(e,"Executive Summary");
        }
    }

    /**
     * Writes one row per rule entry and fetches each rule by key to read its tags. That is one
     * rule request per row, made before the row is created.
     */
    private static void generateIssuesByRuleSheet(Workbook workbook,
                                                  List<SonarQubeIssuesPerRule> issuesPerRule,
                                                  WsClient wsClient,
                                                  boolean trial) throws ZalrolinReportException {
        try {
            Sheet issuesByRuleSheet = XlsxUtils.getSheet(workbook,XlsxReportTab.ISSUES_BY_RULE);
            SonarQubeRuleManager ruleManager = new SonarQubeRuleManager(wsClient);
            // Row 0 is left to the template header. Data starts at row 1, and the counter always
            // holds the next free row index.
            AtomicInteger rowIdx = new AtomicInteger(1);
            for (SonarQubeIssuesPerRule issuesPerRuleDetails : issuesPerRule) {
                String tagsByRule = getTagsByRule(
                        ruleManager.getRule( issuesPerRuleDetails.getRuleKey() )
                );
                //Issues by Rule Sheet: At the loop beginning the rowIndex is incremented to avoid issues with the previous sheet setup
                Row ruleRow = issuesByRuleSheet.createRow(rowIdx.getAndIncrement());
                // Severity and rule type may be null in the per-rule entry; in that case they are
                // written as empty text.
                String severity = issuesPerRuleDetails.getSeverity() == null ? "" : issuesPerRuleDetails.getSeverity().name();
                String type = issuesPerRuleDetails.getRuleType() == null ? "" : issuesPerRuleDetails.getRuleType().name();

                XlsxUtils.createCell(workbook,ruleRow,0,null).setCellValue(severity);
                XlsxUtils.createCell(workbook,ruleRow,1,null).setCellValue(issuesPerRuleDetails.getRuleMessage());
                XlsxUtils.createCell(workbook,ruleRow,2,null).setCellValue(issuesPerRuleDetails.getRuleLanguageName());
                XlsxUtils.createCell(workbook,ruleRow,3,null).setCellValue(type);
                // The count is written as a numeric cell, unlike the text totals on the summary
                // tab.
                XlsxUtils.createCell(workbook,ruleRow,4,null).setCellValue(issuesPerRuleDetails.getIssueCount().longValue());
                XlsxUtils.createCell(workbook,ruleRow,5,null).setCellValue( tagsByRule.isEmpty() ? "-" : tagsByRule );

                // Trial Row Control
                if (trial && rowIdx.get() > DEFAULT_EVALUATION_ROWS_LIMIT) {
                    break;
                }
            }
            // Six matches the cells written per row. Widths are sized only after all rows exist,
            // with merged cells taken into account.
            autoResizeColumns(issuesByRuleSheet, 6);
        } catch (Exception e) {
            throw new ZalrolinReportException(e,"Issues by Rule");
        }
    }

    /**
     * Writes one row per issue of the breakdown with severity, message, rule language, type, file
     * name, project-relative path, line and tags.
     */
    private static void generateIssuesBreakdownSheet(String projectKey,
                                                     Workbook wb,
                                                     SonarQubeIssuesBreakdown issuesBreakdown,
                                                     boolean trial) throws ZalrolinReportException {
        try {
            Sheet issuesSheet = XlsxUtils.getSheet(wb,XlsxReportTab.ISSUES);
            AtomicInteger rowIdx = new AtomicInteger(1);
            for (Issues.Issue issue : issuesBreakdown.getIssueList()) {
                // Short filePath Logic
                String issuePath = issue.getComponent().replace(projectKey,"").replace(":","");
                Row issueRow = issuesSheet.createRow(rowIdx.getAndIncrement());

                // Tag string for Excel Cells
                ProtocolStringList tagsList = issue.getTagsList();

                XlsxUtils.createCell(wb,issueRow,0,null).setCellValue(issue.getSeverity().name());
                XlsxUtils.createCell(wb,issueRow,1,null).setCellValue(issue.getMessage());
                // The map lookup assumes the issue's rule is present in the breakdown's rule map.
                XlsxUtils.createCell(wb,issueRow,2,null).setCellValue(issuesBreakdown.getRulesObjects().get(issue.getRule()).getLangName());
                XlsxUtils.createCell(wb,issueRow,3,null).setCellValue(issue.getType().name());
                // The file name is the text after the last slash, "Foo.java" in the example above.
                // A path without a slash is used whole.
                XlsxUtils.createCell(wb,issueRow,4,null).setCellValue( issuePath.contains("/") ? issuePath.substring(issuePath.lastIndexOf("/")).replace("/","" ) : issuePath );
                XlsxUtils.createCell(wb,issueRow,5,null).setCellValue( issuePath );
                XlsxUtils.createCell(wb,issueRow,6, HorizontalAlignment.CENTER).setCellValue(issue.getLine() == 0 ? "-" : issue.getLine() + "L");
                // Tags are joined with commas and no spaces, or shown as "-" when there are none.
                XlsxUtils.createCell(wb,issueRow,7,null).setCellValue(tagsList.isEmpty() ? "-" : String.join(",",tagsList));

                // Same trial cap as the rule sheet: the loop stops after five data rows.
                if ( trial && rowIdx.get() > DEFAULT_EVALUATION_ROWS_LIMIT ) {
                    break;
                }
            }
            // Eight matches the cells written per issue row.
            autoResizeColumns(issuesSheet, 8);
        } catch (Exception e) {
            throw new ZalrolinReportException(e,"Issues Breakdown");
        }
    }

    /**
     * Fetches the hotspot breakdown for the single project and resolved branch. For each hotspot
     * it then requests the hotspot details to learn the rule key, and the rule itself for its
     * tags, so each row costs two extra requests.
     */
    private static void generateSecurityHotspotsBreakdownSheet(String projectKey,
                                                               String branch,
                                                               Workbook wb,
                                                               WsClient wsClient,
                                                               boolean trial) throws ZalrolinReportException {
        try {
            Sheet hotspotsSheet = XlsxUtils.getSheet(wb,XlsxReportTab.SECURITY_HOTSPOTS);
            AtomicInteger rowIdx = new AtomicInteger(1);
            SonarQubeHotspotManager hotspotsManager = new SonarQubeHotspotManager(wsClient);
            SonarQubeRuleManager ruleManager = new SonarQubeRuleManager(wsClient);
            // Rows follow the list order returned by getSonarQubeHotspotsPerCategoriesByPriority.
            // In trial mode the whole breakdown is still fetched before the loop cuts it short.
            for (SonarQubeHotspotsPerCategory hotspot : hotspotsManager.getSonarQubeHotspotsBreakdown(Collections.singletonList(projectKey), branch)
                    .getSonarQubeHotspotsPerCategoriesByPriority()) {
                // Short filePath Logic
                String filePath = hotspot.getComponent().replace(projectKey,"").replace(":","");
                // The hotspot key is sent to the show endpoint only to obtain the hotspot's rule
                // key.
                ShowRequest hotspotShowRequest = new ShowRequest();
                hotspotShowRequest.setHotspot(hotspot.getKey());
                String tagsByRule = getTagsByRule(
                        ruleManager.getRule( wsClient.hotspots().show(hotspotShowRequest).getRule().getKey() )
                );

                Row hotspotRow = hotspotsSheet.createRow(rowIdx.getAndIncrement());

                XlsxUtils.createCell(wb, hotspotRow, 0, HorizontalAlignment.CENTER).setCellValue(hotspot.getPriority());
                XlsxUtils.createCell(wb, hotspotRow, 1, HorizontalAlignment.CENTER).setCellValue(hotspot.getCategory());
                XlsxUtils.createCell(wb, hotspotRow, 2, null).setCellValue(hotspot.getMessage());
                XlsxUtils.createCell(wb, hotspotRow, 3, null).setCellValue(filePath.contains("/") ? filePath.substring(filePath.lastIndexOf("/")).replace("/", "") : filePath);
                XlsxUtils.createCell(wb, hotspotRow, 4, null).setCellValue(filePath);
                XlsxUtils.createCell(wb, hotspotRow, 5, HorizontalAlignment.CENTER).setCellValue(hotspot.getCodeLine() == 0 ? "-" : hotspot.getCodeLine() + "L");
                XlsxUtils.createCell(wb, hotspotRow, 6, null).setCellValue( tagsByRule.isEmpty() ? "-" : tagsByRule );

                // Trial Row Control
                if ( trial && rowIdx.get() > DEFAULT_EVALUATION_ROWS_LIMIT ) {
                    break;
                }
            }
            // Seven matches the cells written per hotspot row.
            autoResizeColumns(hotspotsSheet, 7);
        } catch (Exception e) {
            throw new ZalrolinReportException(e,"Security Hotspots Breakdown");
        }
    }

    /**
     * Method used to get the XLSX Workbook template
     *
     * @param locale    Locale object
     * @param trial     is it a trial report request?
     * @return File object of the selected template
     */
    protected static File getXlsxTemplate(Locale locale, boolean trial) {
        // Copies the chosen template resource to a temporary file so XSSFWorkbook can open it as a
        // File. It returns null when the resource is absent or copying fails, and getWorkbook
        // turns that null into an exception.
        try {
            String templatePath;
            if (trial) {
                templatePath = locale.getLanguage().equals("es") ? SPANISH_TRIAL_XLSX_TEMPLATE
                        : DEFAULT_TRIAL_XLSX_TEMPLATE;
            } else {
                templatePath = locale.getLanguage().equals("es") ? SPANISH_XLSX_TEMPLATE : DEFAULT_XLSX_TEMPLATE;
            }

            // Reading Excel template
            InputStream xlsxTemplateStream = XlsxReport.class.getResourceAsStream(templatePath);
            if (xlsxTemplateStream == null) {
                return null;
            }

            // The temp file prefix is built from the stream's hash code, and createTempFile still
            // creates a new, previously absent file.
            String baseName = String.valueOf(xlsxTemplateStream.hashCode());
            File templateFile = File.createTempFile(baseName, ".tmp");

            // The copy is deleted when the JVM exits, not when the workbook is closed.
            templateFile.deleteOnExit();

            // Both the resource stream and the file stream are closed by this block, even when a
            // read or write fails. Bytes are copied in 1024-byte chunks until read returns -1.
            try (xlsxTemplateStream; FileOutputStream ps = new FileOutputStream(templateFile)) {
                int read;
                byte[] bytes = new byte[1024];

                while ((read = xlsxTemplateStream.read(bytes)) != -1) {
                    ps.write(bytes, 0, read);
                }

            }
            // Returning File
            return templateFile;
        } catch (IOException e) {
            LOG.error("Error reading excel template, reason: {}", e.getMessage());
            LOG.debug("Error reading excel template", e);
            return null;
        }
    }

    protected static Workbook getWorkbook(Locale locale, boolean trial) throws IOException, InvalidFormatException{
        // requireNonNull turns a missing template into a NullPointerException, which generateXlsx
        // reports as a generic failure. The caller's try-with-resources closes the returned
        // workbook.
        return new XSSFWorkbook(Objects.requireNonNull(getXlsxTemplate(locale, trial)));
    }

    private static String getTagsByRule( Rules.Rule rule ){
        // Rule tags come first, then system tags, with duplicates kept. For example, tags [a] and
        // system tags [cwe, owasp] give "a,cwe,owasp". No tags at all give an empty string, which
        // callers print as "-".
        ProtocolStringList tags = rule.getTags().getTagsList();
        ProtocolStringList sysTags = rule.getSysTags().getSysTagsList();
        // Tags and system tags are joined into a single comma separated list
        List<String> allTags = new ArrayList<>(tags);
        allTags.addAll(sysTags);
        return String.join(",",allTags);
    }

    /**
     * Sizes columns 0 to columnSize-1. The true flag makes POI include merged cells when measuring
     * widths.
     */
    private static void autoResizeColumns( Sheet sheet, int columnSize ){
        for (int col = 0; col < columnSize; col++)
            sheet.autoSizeColumn(col, true);
    }

}
