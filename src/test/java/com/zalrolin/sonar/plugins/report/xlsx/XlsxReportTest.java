package com.zalrolin.sonar.plugins.report.xlsx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.SonarQubeServerStandIn;

class XlsxReportTest {

    private static final String PROJECT = "acme:webshop";
    private static SonarQubeServerStandIn server;

    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        // The data path is relative, so it resolves only when the tests run from the project root.
        // Port 0 lets the system pick a free port, which getUrl then reports.
        server = SonarQubeServerStandIn.start(Path.of("stubs/standin/sample-data.json"), 0);
        System.setProperty("sonar.url", server.getUrl());
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static Workbook read(Path file) throws Exception {
        return WorkbookFactory.create(file.toFile(), null, true);
    }

    /**
     * POI's getStringCellValue fails on a numeric cell, so each summary field compared through
     * here must be stored as text. Numbers therefore come back already formatted, as 18,420 for
     * English.
     */
    private static String summary(Workbook wb, XlsxReportField field) {
        return XlsxUtils.getCell(XlsxUtils.getSheet(wb, XlsxReportTab.SUMMARY), field).getStringCellValue();
    }

    /**
     * getLastRowNum is the zero-based index of the last row. With the header in row 0 and no gaps,
     * a header plus 46 data rows gives 46.
     */
    private static int dataRows(Workbook wb, XlsxReportTab tab) {
        return XlsxUtils.getSheet(wb, tab).getLastRowNum();
    }

    @Test
    void writesTheProjectDataOfTheBranchToEverySheet() throws Exception {
        Path output = dir.resolve("webshop.xlsx");
        XlsxReport.generateXlsx(PROJECT, "main", "", Locale.ENGLISH, output.toString(), false);

        try (Workbook wb = read(output)) {
            Map<XlsxReportField, String> expected = Map.ofEntries(
                    Map.entry(XlsxReportField.PROJECT_NAME, "Acme Webshop"),
                    Map.entry(XlsxReportField.BRANCH_NAME, "main"),
                    Map.entry(XlsxReportField.ANALYSIS_DATE, "2026-11-30"),
                    Map.entry(XlsxReportField.PROJECT_VERSION, "2.3.0"),
                    Map.entry(XlsxReportField.QUALITY_GATE, "PASSED"),
                    Map.entry(XlsxReportField.NCLOC, "18,420"),
                    Map.entry(XlsxReportField.RELIABILITY_RATING, "E"),
                    Map.entry(XlsxReportField.SECURITY_RATING, "D"),
                    Map.entry(XlsxReportField.MAINTAINABILITY_RATING, "A"),
                    Map.entry(XlsxReportField.BUGS, "5"),
                    Map.entry(XlsxReportField.VULNERABILITIES, "2"),
                    Map.entry(XlsxReportField.CODE_SMELLS, "39"),
                    Map.entry(XlsxReportField.SECURITY_HOTSPOTS, "8"),
                    Map.entry(XlsxReportField.BLOCKER_BUGS, "2"),
                    Map.entry(XlsxReportField.BLOCKER_VULNERABILITIES, "0"),
                    Map.entry(XlsxReportField.CRITICAL_VULNERABILITIES, "2"),
                    Map.entry(XlsxReportField.CRITICAL_CODE_SMELLS, "7"),
                    Map.entry(XlsxReportField.MAJOR_BUGS, "3"),
                    Map.entry(XlsxReportField.MAJOR_CODE_SMELLS, "25"),
                    Map.entry(XlsxReportField.MINOR_CODE_SMELLS, "5"),
                    Map.entry(XlsxReportField.INFO_CODE_SMELLS, "2"),
                    Map.entry(XlsxReportField.COVERAGE, "78.4%"),
                    Map.entry(XlsxReportField.DUPLICATIONS, "3.1%"),
                    Map.entry(XlsxReportField.COVERAGE_NEW_CODE, "84.2%"));
            expected.forEach((field, value) -> assertEquals(value, summary(wb, field), field.name()));

            // main: 8 rules with unresolved issues, 46 unresolved issues, 8 hotspots to review
            assertEquals(8, dataRows(wb, XlsxReportTab.ISSUES_BY_RULE));
            assertEquals(46, dataRows(wb, XlsxReportTab.ISSUES));
            assertEquals(8, dataRows(wb, XlsxReportTab.SECURITY_HOTSPOTS));
            Sheet rules = XlsxUtils.getSheet(wb, XlsxReportTab.ISSUES_BY_RULE);
            // Row 1 is the first data row. Unlike the summary, this sheet keeps column 4 as a
            // number, read with getNumericCellValue.
            assertEquals("Resources should be closed", rules.getRow(1).getCell(1).getStringCellValue());
            assertEquals(2, rules.getRow(1).getCell(4).getNumericCellValue());
            Sheet hotspots = XlsxUtils.getSheet(wb, XlsxReportTab.SECURITY_HOTSPOTS);
            assertEquals("HIGH", hotspots.getRow(1).getCell(0).getStringCellValue());
            assertEquals("Authentication", hotspots.getRow(1).getCell(1).getStringCellValue());
            // each test makes its own workbook in this JVM; a centred cell leaves the others as they are
            Sheet issues = XlsxUtils.getSheet(wb, XlsxReportTab.ISSUES);
            // In POI a CellStyle is shared by every cell that uses it. Centring column 6 through a
            // shared style would therefore also move column 1 away from GENERAL, and the next
            // assertion catches that.
            assertEquals(HorizontalAlignment.CENTER, issues.getRow(1).getCell(6).getCellStyle().getAlignment());
            assertEquals(HorizontalAlignment.GENERAL, issues.getRow(1).getCell(1).getCellStyle().getAlignment());
        }
    }

    @Test
    void trialStopsEveryListSheetAfterFiveRows() throws Exception {
        Path output = dir.resolve("trial.xlsx");
        XlsxReport.generateXlsx(PROJECT, "main", "", Locale.ENGLISH, output.toString(), true);

        try (Workbook wb = read(output)) {
            assertTrue(wb.getSheetName(0).contains("Trial"));
            for (XlsxReportTab tab : List.of(XlsxReportTab.ISSUES_BY_RULE, XlsxReportTab.ISSUES, XlsxReportTab.SECURITY_HOTSPOTS)) {
                // The full report of main has 8 rule rows, 46 issue rows and 8 hotspot rows; in
                // trial mode each of these three sheets stops at 5.
                assertEquals(5, dataRows(wb, tab), tab.name());
            }
        }
    }

    @Test
    void addsTheExtensionToAnOutputNameWithoutIt() {
        XlsxReport.generateXlsx(PROJECT, "main", "", Locale.ENGLISH, dir.resolve("report").toString(), false);

        assertTrue(Files.isRegularFile(dir.resolve("report.xlsx")));
    }

    @Test
    void namesTheFileAfterTheProjectKeyWhenNoNameIsGiven() throws Exception {
        // The default name is relative, so the file lands in the working directory
        File file = new File("acme-webshop.xlsx");
        try {
            // With no output name, the file is named after the project key with its colon replaced
            // by a hyphen: acme:webshop gives acme-webshop.xlsx.
            XlsxReport.generateXlsx(PROJECT, "main", "", Locale.ENGLISH, null, false);
            assertTrue(file.isFile());
        } finally {
            // Runs even when the assertion fails, so the report is not left in the working
            // directory. deleteIfExists does not fail when no file was written.
            Files.deleteIfExists(file.toPath());
        }
    }

    @Test
    void spanishLocaleUsesTheSpanishTemplate() throws Exception {
        Path output = dir.resolve("informe.xlsx");
        XlsxReport.generateXlsx(PROJECT, "develop", "", new Locale("es"), output.toString(), false);

        try (Workbook wb = read(output)) {
            assertEquals("Resumen", wb.getSheetName(0));
            assertEquals("Severidad", XlsxUtils.getSheet(wb, XlsxReportTab.ISSUES).getRow(0).getCell(0).getStringCellValue());
            // The status stays FAILED under the Spanish template, so quality gate values are not
            // translated with it.
            assertEquals("FAILED", summary(wb, XlsxReportField.QUALITY_GATE));
        }
    }
}
