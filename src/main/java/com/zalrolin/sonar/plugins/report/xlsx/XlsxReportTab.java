/*
 * Names the report tabs that XlsxUtils.getSheet maps to sheet positions.
 */
package com.zalrolin.sonar.plugins.report.xlsx;

public enum XlsxReportTab {
    SUMMARY,
    ISSUES_BY_RULE,
    ISSUES,
    SECURITY_HOTSPOTS,

    TEST_VALUE_NOT_USE
}
