/*
 * Finds the sheets and fixed cells of a report workbook by position, and creates cells that carry
 * a shared Arial style. getSheet turns a tab into a sheet index, and getCell turns a field into a
 * hard-coded zero-based row and column, so both depend on the workbook already having those sheets
 * and rows. createCell writes new cells and takes their style from static caches that hold one
 * font and one style per alignment for the last workbook seen. The caches are shared by every
 * caller, and passing a different workbook empties them, so styles are built again for each new
 * workbook.
 */
package com.zalrolin.sonar.plugins.report.xlsx;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class XlsxUtils {
    /*------------------------------------------------------------------------------------
     * Constants
     -----------------------------------------------------------------------------------*/
    private static final int SUMMARY_SHEET_INDEX = 0;
    /**
     * The four mapped tabs sit at positions 0 to 3 in the enum's declaration order, but getSheet
     * maps them by name, so reordering the enum does not move a sheet.
     */
    private static final int ISSUES_BY_RULE_SHEET_INDEX = 1;
    private static final int ISSUES_BREAKDOWN_SHEET_INDEX = 2;
    private static final int SECURITY_HOTSPOTS_BREAKDOWN_SHEET_INDEX = 3;

    /**
     * Coordinates are zero-based, as Sheet.getRow and Row.getCell take them: row 6, column 2 is
     * the spreadsheet cell C7. Several constants below are derived from others, so moving a base
     * constant also moves every cell aliased to it.
     */
    private static final int PROJECT_NAME_ROW_INDEX = 6;
    private static final int PROJECT_NAME_COLUMN_INDEX = 2;
    /**
     * Project name, branch name (column 10, K7) and last analysis (column 16, Q7) share one row,
     * so changing PROJECT_NAME_ROW_INDEX moves all three.
     */
    private static final int BRANCH_NAME_ROW_INDEX = PROJECT_NAME_ROW_INDEX;
    private static final int BRANCH_NAME_COLUMN_INDEX = 10;
    private static final int SIZE_RATING_ROW_INDEX = 9;
    private static final int SIZE_RATING_COLUMN_INDEX = 2;
    /**
     * Size rating, lines of code, version and quality gate all sit on row 9 (spreadsheet row 10)
     * as separate literals, so each must be changed on its own.
     */
    private static final int NCLOC_ROW_INDEX = 9;
    private static final int NCLOC_COLUMN_INDEX = 4;
    private static final int PROJECT_VERSION_ROW_INDEX = 9;
    private static final int PROJECT_VERSION_COLUMN_INDEX = 10;
    private static final int LAST_ANALYSIS_ROW_INDEX = PROJECT_NAME_ROW_INDEX;
    private static final int LAST_ANALYSIS_COLUMN_INDEX = 16;
    private static final int QUALITY_GATE_ROW_INDEX = 9;
    private static final int QUALITY_GATE_COLUMN_INDEX = 16;

    /**
     * Overall ratings use three column blocks at 2, 8 and 14 (C, I, O); counts on row 16 and
     * hotspots and debt ratio on row 18 reuse the column of the rating above them.
     */
    private static final int RELIABILITY_RATING_ROW_INDEX = 13;
    private static final int RELIABILITY_RATING_COLUMN_INDEX = 2;
    private static final int SECURITY_RATING_ROW_INDEX = RELIABILITY_RATING_ROW_INDEX;
    private static final int SECURITY_RATING_COLUMN_INDEX = 8;
    private static final int MAINTAINABILITY_RATING_ROW_INDEX = RELIABILITY_RATING_ROW_INDEX;
    private static final int MAINTAINABILITY_RATING_COLUMN_INDEX = 14;
    private static final int BUGS_ROW_INDEX = 16;
    private static final int BUGS_COLUMN_INDEX = RELIABILITY_RATING_COLUMN_INDEX;
    private static final int VULNERABILITIES_ROW_INDEX = BUGS_ROW_INDEX;
    private static final int VULNERABILITIES_COLUMN_INDEX = SECURITY_RATING_COLUMN_INDEX;
    private static final int CODE_SMELLS_ROW_INDEX = BUGS_ROW_INDEX;
    private static final int CODE_SMELLS_COLUMN_INDEX = MAINTAINABILITY_RATING_COLUMN_INDEX;
    private static final int SECURITY_HOTSPOTS_ROW_INDEX = 18;
    private static final int SECURITY_HOTSPOTS_COLUMN_INDEX = SECURITY_RATING_COLUMN_INDEX;
    private static final int DEBT_RATIO_ROW_INDEX = SECURITY_HOTSPOTS_ROW_INDEX;
    private static final int DEBT_RATIO_COLUMN_INDEX = MAINTAINABILITY_RATING_COLUMN_INDEX;

    /**
     * The new-code block repeats the overall columns. Its counts are derived as 21 + 2 = 23, but
     * the hotspot row 25 is a literal, so moving row 21 leaves hotspots and debt ratio where they
     * are.
     */
    private static final int RELIABILITY_RATING_NEW_CODE_ROW_INDEX = 21;
    private static final int RELIABILITY_RATING_NEW_CODE_COLUMN_INDEX = RELIABILITY_RATING_COLUMN_INDEX;
    private static final int SECURITY_RATING_NEW_CODE_ROW_INDEX = RELIABILITY_RATING_NEW_CODE_ROW_INDEX;
    private static final int SECURITY_RATING_NEW_CODE_COLUMN_INDEX = SECURITY_RATING_COLUMN_INDEX;
    private static final int MAINTAINABILITY_RATING_NEW_CODE_ROW_INDEX = RELIABILITY_RATING_NEW_CODE_ROW_INDEX;
    private static final int MAINTAINABILITY_RATING_NEW_CODE_COLUMN_INDEX = MAINTAINABILITY_RATING_COLUMN_INDEX;
    private static final int BUGS_NEW_CODE_ROW_INDEX = RELIABILITY_RATING_NEW_CODE_ROW_INDEX + 2;
    private static final int BUGS_NEW_CODE_COLUMN_INDEX = RELIABILITY_RATING_NEW_CODE_COLUMN_INDEX;
    private static final int VULNERABILITIES_NEW_CODE_ROW_INDEX = BUGS_NEW_CODE_ROW_INDEX;
    private static final int VULNERABILITIES_NEW_CODE_COLUMN_INDEX = SECURITY_RATING_NEW_CODE_COLUMN_INDEX;
    private static final int CODE_SMELLS_NEW_CODE_ROW_INDEX = BUGS_NEW_CODE_ROW_INDEX;
    private static final int CODE_SMELLS_NEW_CODE_COLUMN_INDEX = MAINTAINABILITY_RATING_NEW_CODE_COLUMN_INDEX;
    private static final int SECURITY_HOTSPOTS_NEW_CODE_ROW_INDEX = 25;
    private static final int SECURITY_HOTSPOTS_NEW_CODE_COLUMN_INDEX = SECURITY_RATING_NEW_CODE_COLUMN_INDEX;
    private static final int DEBT_RATIO_NEW_CODE_ROW_INDEX = SECURITY_HOTSPOTS_NEW_CODE_ROW_INDEX;
    private static final int DEBT_RATIO_NEW_CODE_COLUMN_INDEX = MAINTAINABILITY_RATING_NEW_CODE_COLUMN_INDEX;

    /**
     * Severity grid: bugs, vulnerabilities and code smells in columns 2, 3 and 4, one severity
     * every second row starting at 30. Traced: INFO = 30 + 2 + 2 + 2 + 2 = 38, so info code smells
     * land in E39.
     */
    private static final int BLOCKER_BUGS_ROW_INDEX = 30;
    private static final int BLOCKER_BUGS_COLUMN_INDEX = BUGS_COLUMN_INDEX;
    private static final int BLOCKER_VULNERABILITIES_ROW_INDEX = BLOCKER_BUGS_ROW_INDEX;
    private static final int BLOCKER_VULNERABILITIES_COLUMN_INDEX = 3;
    private static final int BLOCKER_CODE_SMELLS_ROW_INDEX = BLOCKER_BUGS_ROW_INDEX;
    private static final int BLOCKER_CODE_SMELLS_COLUMN_INDEX = 4;

    /**
     * Each severity row is derived from the one above it, so changing BLOCKER_BUGS_ROW_INDEX
     * shifts the whole grid while keeping its spacing of two.
     */
    private static final int CRITICAL_BUGS_ROW_INDEX = BLOCKER_BUGS_ROW_INDEX + 2;
    private static final int CRITICAL_BUGS_COLUMN_INDEX = BUGS_COLUMN_INDEX;
    private static final int CRITICAL_VULNERABILITIES_ROW_INDEX = CRITICAL_BUGS_ROW_INDEX;
    private static final int CRITICAL_VULNERABILITIES_COLUMN_INDEX = BLOCKER_VULNERABILITIES_COLUMN_INDEX;
    private static final int CRITICAL_CODE_SMELLS_ROW_INDEX = CRITICAL_BUGS_ROW_INDEX;
    private static final int CRITICAL_CODE_SMELLS_COLUMN_INDEX = BLOCKER_CODE_SMELLS_COLUMN_INDEX;

    private static final int MAJOR_BUGS_ROW_INDEX = CRITICAL_BUGS_ROW_INDEX + 2;
    private static final int MAJOR_BUGS_COLUMN_INDEX = BUGS_COLUMN_INDEX;
    private static final int MAJOR_VULNERABILITIES_ROW_INDEX = MAJOR_BUGS_ROW_INDEX;
    private static final int MAJOR_VULNERABILITIES_COLUMN_INDEX = BLOCKER_VULNERABILITIES_COLUMN_INDEX;
    private static final int MAJOR_CODE_SMELLS_ROW_INDEX = MAJOR_BUGS_ROW_INDEX;
    private static final int MAJOR_CODE_SMELLS_COLUMN_INDEX = BLOCKER_CODE_SMELLS_COLUMN_INDEX;

    private static final int MINOR_BUGS_ROW_INDEX = MAJOR_BUGS_ROW_INDEX + 2;
    private static final int MINOR_BUGS_COLUMN_INDEX = BUGS_COLUMN_INDEX;
    private static final int MINOR_VULNERABILITIES_ROW_INDEX = MINOR_BUGS_ROW_INDEX;
    private static final int MINOR_VULNERABILITIES_COLUMN_INDEX = BLOCKER_VULNERABILITIES_COLUMN_INDEX;
    private static final int MINOR_CODE_SMELLS_ROW_INDEX = MINOR_BUGS_ROW_INDEX;
    private static final int MINOR_CODE_SMELLS_COLUMN_INDEX = BLOCKER_CODE_SMELLS_COLUMN_INDEX;

    private static final int INFO_BUGS_ROW_INDEX = MINOR_BUGS_ROW_INDEX + 2;
    private static final int INFO_BUGS_COLUMN_INDEX = BUGS_COLUMN_INDEX;
    private static final int INFO_VULNERABILITIES_ROW_INDEX = INFO_BUGS_ROW_INDEX;
    private static final int INFO_VULNERABILITIES_COLUMN_INDEX = BLOCKER_VULNERABILITIES_COLUMN_INDEX;
    private static final int INFO_CODE_SMELLS_ROW_INDEX = INFO_BUGS_ROW_INDEX;
    private static final int INFO_CODE_SMELLS_COLUMN_INDEX = BLOCKER_CODE_SMELLS_COLUMN_INDEX;

    /**
     * Coverage and duplications reuse columns 8 and 14, which the severity grid does not use, so
     * they can share rows 28 to 38 with it without overlapping.
     */
    private static final int COVERAGE_ROW_INDEX = 28;
    private static final int COVERAGE_COLUMN_INDEX = SECURITY_HOTSPOTS_COLUMN_INDEX;
    private static final int DUPLICATIONS_ROW_INDEX = COVERAGE_ROW_INDEX;
    private static final int DUPLICATIONS_COLUMN_INDEX = DEBT_RATIO_COLUMN_INDEX;
    private static final int UNIT_TESTS_ROW_INDEX = 33;
    private static final int UNIT_TESTS_COLUMN_INDEX = COVERAGE_COLUMN_INDEX;
    private static final int DUPLICATED_BLOCKS_ROW_INDEX = UNIT_TESTS_ROW_INDEX;
    private static final int DUPLICATED_BLOCKS_COLUMN_INDEX = DUPLICATIONS_COLUMN_INDEX;

    /**
     * New-code coverage and duplications sit four rows below unit tests and duplicated blocks, in
     * the same two columns.
     */
    private static final int COVERAGE_NEW_CODE_ROW_INDEX = 37;
    private static final int COVERAGE_NEW_CODE_COLUMN_INDEX = COVERAGE_COLUMN_INDEX;
    private static final int DUPLICATIONS_NEW_CODE_ROW_INDEX = COVERAGE_NEW_CODE_ROW_INDEX;
    private static final int DUPLICATIONS_NEW_CODE_COLUMN_INDEX = DUPLICATIONS_COLUMN_INDEX;

    /*------------------------------------------------------------------------------------
	 * Public Methods
	 -----------------------------------------------------------------------------------*/
    private XlsxUtils() {
        // Nothing to do
    }

    /**
     * A null workbook gives IllegalArgumentException before the switch; a null tab fails inside
     * the switch instead, since switching on a null enum throws NullPointerException. A workbook
     * with fewer sheets than the index makes getSheetAt fail.
     */
    public static Sheet getSheet(Workbook workbook, XlsxReportTab tab) {
        if(workbook == null) {
            throw new IllegalArgumentException("Error getting sheet, workbook cannot be null");
        }

        // TEST_VALUE_NOT_USE has no case and reaches the default, so asking for it always throws
        // "Sheet not found".
        switch (tab) {
            case SUMMARY:
                return workbook.getSheetAt(SUMMARY_SHEET_INDEX);
            case ISSUES:
                return workbook.getSheetAt(ISSUES_BREAKDOWN_SHEET_INDEX);
            case SECURITY_HOTSPOTS:
                return workbook.getSheetAt(SECURITY_HOTSPOTS_BREAKDOWN_SHEET_INDEX);
            case ISSUES_BY_RULE:
                return workbook.getSheetAt(ISSUES_BY_RULE_SHEET_INDEX);
            default:
                throw new IllegalArgumentException("Sheet not found");
        }
    }

    /**
     * Looks up the row first, so a row that was never created makes getRow return null and the
     * chained getCell throws NullPointerException. A row that exists but lacks the cell returns
     * null, which callers have to handle before writing a value.
     */
    public static Cell getCell(Sheet sheet, XlsxReportField field) {
        if(sheet == null) {
            throw new IllegalArgumentException("Error getting cell, sheet cannot be null");
        }

        // Each case pairs the row and column constants of one field; for example,
        // DEBT_RATIO_NEW_CODE resolves to row 25, column 14, which is spreadsheet cell O26. Any
        // field without a case here falls to the default and throws "Cell not found".
        switch (field) {
            case PROJECT_NAME:
                return sheet.getRow(PROJECT_NAME_ROW_INDEX).getCell(PROJECT_NAME_COLUMN_INDEX);
            case BRANCH_NAME:
                return sheet.getRow(BRANCH_NAME_ROW_INDEX).getCell(BRANCH_NAME_COLUMN_INDEX);
            case ANALYSIS_DATE:
                return sheet.getRow(LAST_ANALYSIS_ROW_INDEX).getCell(LAST_ANALYSIS_COLUMN_INDEX);
            case SIZE_RATING:
                return sheet.getRow(SIZE_RATING_ROW_INDEX).getCell(SIZE_RATING_COLUMN_INDEX);
            case NCLOC:
                return sheet.getRow(NCLOC_ROW_INDEX).getCell(NCLOC_COLUMN_INDEX);
            case PROJECT_VERSION:
                return sheet.getRow(PROJECT_VERSION_ROW_INDEX).getCell(PROJECT_VERSION_COLUMN_INDEX);
            case QUALITY_GATE:
                return sheet.getRow(QUALITY_GATE_ROW_INDEX).getCell(QUALITY_GATE_COLUMN_INDEX);
            case RELIABILITY_RATING:
                return sheet.getRow(RELIABILITY_RATING_ROW_INDEX).getCell(RELIABILITY_RATING_COLUMN_INDEX);
            case SECURITY_RATING:
                return sheet.getRow(SECURITY_RATING_ROW_INDEX).getCell(SECURITY_RATING_COLUMN_INDEX);
            case MAINTAINABILITY_RATING:
                return sheet.getRow(MAINTAINABILITY_RATING_ROW_INDEX).getCell(MAINTAINABILITY_RATING_COLUMN_INDEX);
            case BUGS:
                return sheet.getRow(BUGS_ROW_INDEX).getCell(BUGS_COLUMN_INDEX);
            case VULNERABILITIES:
                return sheet.getRow(VULNERABILITIES_ROW_INDEX).getCell(VULNERABILITIES_COLUMN_INDEX);
            case CODE_SMELLS:
                return sheet.getRow(CODE_SMELLS_ROW_INDEX).getCell(CODE_SMELLS_COLUMN_INDEX);
            case SECURITY_HOTSPOTS:
                return sheet.getRow(SECURITY_HOTSPOTS_ROW_INDEX).getCell(SECURITY_HOTSPOTS_COLUMN_INDEX);
            case DEBT_RATIO:
                return sheet.getRow(DEBT_RATIO_ROW_INDEX).getCell(DEBT_RATIO_COLUMN_INDEX);
            case RELIABILITY_NEW_CODE:
                return sheet.getRow(RELIABILITY_RATING_NEW_CODE_ROW_INDEX).getCell(RELIABILITY_RATING_NEW_CODE_COLUMN_INDEX);
            case SECURITY_NEW_CODE:
                return sheet.getRow(SECURITY_RATING_NEW_CODE_ROW_INDEX).getCell(SECURITY_RATING_NEW_CODE_COLUMN_INDEX);
            case MAINTAINABILITY_NEW_CODE:
                return sheet.getRow(MAINTAINABILITY_RATING_NEW_CODE_ROW_INDEX).getCell(MAINTAINABILITY_RATING_NEW_CODE_COLUMN_INDEX);
            case BUGS_NEW_CODE:
                return sheet.getRow(BUGS_NEW_CODE_ROW_INDEX).getCell(BUGS_NEW_CODE_COLUMN_INDEX);
            case VULNERABILITIES_NEW_CODE:
                return sheet.getRow(VULNERABILITIES_NEW_CODE_ROW_INDEX).getCell(VULNERABILITIES_NEW_CODE_COLUMN_INDEX);
            case CODE_SMELLS_NEW_CODE:
                return sheet.getRow(CODE_SMELLS_NEW_CODE_ROW_INDEX).getCell(CODE_SMELLS_NEW_CODE_COLUMN_INDEX);
            case SECURITY_HOTSPOTS_NEW_CODE:
                return sheet.getRow(SECURITY_HOTSPOTS_NEW_CODE_ROW_INDEX).getCell(SECURITY_HOTSPOTS_NEW_CODE_COLUMN_INDEX);
            case DEBT_RATIO_NEW_CODE:
                return sheet.getRow(DEBT_RATIO_NEW_CODE_ROW_INDEX).getCell(DEBT_RATIO_NEW_CODE_COLUMN_INDEX);
            // Blocker to info cases read the severity grid. For example, CRITICAL_VULNERABILITIES
            // is row 32, column 3, which is cell D33.
            case BLOCKER_BUGS:
                return sheet.getRow(BLOCKER_BUGS_ROW_INDEX).getCell(BLOCKER_BUGS_COLUMN_INDEX);
            case BLOCKER_VULNERABILITIES:
                return sheet.getRow(BLOCKER_VULNERABILITIES_ROW_INDEX).getCell(BLOCKER_VULNERABILITIES_COLUMN_INDEX);
            case BLOCKER_CODE_SMELLS:
                return sheet.getRow(BLOCKER_CODE_SMELLS_ROW_INDEX).getCell(BLOCKER_CODE_SMELLS_COLUMN_INDEX);
            case CRITICAL_BUGS:
                return sheet.getRow(CRITICAL_BUGS_ROW_INDEX).getCell(CRITICAL_BUGS_COLUMN_INDEX);
            case CRITICAL_VULNERABILITIES:
                return sheet.getRow(CRITICAL_VULNERABILITIES_ROW_INDEX).getCell(CRITICAL_VULNERABILITIES_COLUMN_INDEX);
            case CRITICAL_CODE_SMELLS:
                return sheet.getRow(CRITICAL_CODE_SMELLS_ROW_INDEX).getCell(CRITICAL_CODE_SMELLS_COLUMN_INDEX);
            case MAJOR_BUGS:
                return sheet.getRow(MAJOR_BUGS_ROW_INDEX).getCell(MAJOR_BUGS_COLUMN_INDEX);
            case MAJOR_VULNERABILITIES:
                return sheet.getRow(MAJOR_VULNERABILITIES_ROW_INDEX).getCell(MAJOR_VULNERABILITIES_COLUMN_INDEX);
            case MAJOR_CODE_SMELLS:
                return sheet.getRow(MAJOR_CODE_SMELLS_ROW_INDEX).getCell(MAJOR_CODE_SMELLS_COLUMN_INDEX);
            case MINOR_BUGS:
                return sheet.getRow(MINOR_BUGS_ROW_INDEX).getCell(MINOR_BUGS_COLUMN_INDEX);
            case MINOR_VULNERABILITIES:
                return sheet.getRow(MINOR_VULNERABILITIES_ROW_INDEX).getCell(MINOR_VULNERABILITIES_COLUMN_INDEX);
            case MINOR_CODE_SMELLS:
                return sheet.getRow(MINOR_CODE_SMELLS_ROW_INDEX).getCell(MINOR_CODE_SMELLS_COLUMN_INDEX);
            case INFO_BUGS:
                return sheet.getRow(INFO_BUGS_ROW_INDEX).getCell(INFO_BUGS_COLUMN_INDEX);
            case INFO_VULNERABILITIES:
                return sheet.getRow(INFO_VULNERABILITIES_ROW_INDEX).getCell(INFO_VULNERABILITIES_COLUMN_INDEX);
            case INFO_CODE_SMELLS:
                return sheet.getRow(INFO_CODE_SMELLS_ROW_INDEX).getCell(INFO_CODE_SMELLS_COLUMN_INDEX);
            // These cases read the coverage and duplication area, e.g. UNIT_TESTS is row 33,
            // column 8, which is cell I34.
            case COVERAGE:
                return sheet.getRow(COVERAGE_ROW_INDEX).getCell(COVERAGE_COLUMN_INDEX);
            case DUPLICATIONS:
                return sheet.getRow(DUPLICATIONS_ROW_INDEX).getCell(DUPLICATIONS_COLUMN_INDEX);
            case UNIT_TESTS:
                return sheet.getRow(UNIT_TESTS_ROW_INDEX).getCell(UNIT_TESTS_COLUMN_INDEX);
            case DUPLICATED_BLOCKS:
                return sheet.getRow(DUPLICATED_BLOCKS_ROW_INDEX).getCell(DUPLICATED_BLOCKS_COLUMN_INDEX);
            case COVERAGE_NEW_CODE:
                return sheet.getRow(COVERAGE_NEW_CODE_ROW_INDEX).getCell(COVERAGE_NEW_CODE_COLUMN_INDEX);
            case DUPLICATIONS_NEW_CODE:
                return sheet.getRow(DUPLICATIONS_NEW_CODE_ROW_INDEX).getCell(DUPLICATIONS_NEW_CODE_COLUMN_INDEX);
            default:
                throw new IllegalArgumentException("Cell not found");
        }
    }

    /**
     * Creates the cell fresh, replacing any cell already at that column, and applies the Arial
     * style of the workbook with the given alignment.
     */
    public static Cell createCell(Workbook workbook, Row row, int columnIndex, HorizontalAlignment horizontalAlignment) {
        // The row has to belong to the workbook passed in, since the style attached next is
        // created by that workbook, and a spreadsheet style belongs to one workbook.
        var cell = row.createCell(columnIndex);

        // Each alignment has its own style, so setting one does not change the cells that already
        // have another.
        cell.setCellStyle(getCellStyle(workbook, horizontalAlignment));

        // The returned cell holds no value yet; the caller sets it after the style is in place.
        return cell;
    }

    /*------------------------------------------------------------------------------------
	 * Private Methods
	 -----------------------------------------------------------------------------------*/
    private static final String DEFAULT_FONT_NAME = "Arial";
    /**
     * These caches belong to the workbook they were filled from, and are emptied when another
     * workbook is passed in. The lazy checks are not synchronized.
     */
    private static Workbook styledWorkbook;
    private static Font arialFont;
    private static final Map<HorizontalAlignment, CellStyle> cellStyles = new HashMap<>();

    /**
     * Resets only happen in getCellStyle, so this must be called after that reset: called first
     * with a new workbook, it would hand back the previous workbook's font. Its only caller here
     * runs inside getCellStyle, after the check.
     */
    private static Font getArialFont(Workbook workbook) {
        if(arialFont == null) {
            arialFont = workbook.createFont();
            arialFont.setFontName(DEFAULT_FONT_NAME);
        }

        return arialFont;
    }

    /**
     * Returns one CellStyle object per alignment of the workbook. A null alignment gives the style
     * with the default alignment.
     */
    private static CellStyle getCellStyle(Workbook workbook, HorizontalAlignment horizontalAlignment) {
        // Compares by identity, not equals. Styling workbook A, then B, then A again builds a
        // second font and new styles in A, because the caches only remember the last workbook; the
        // styles dropped from the map still exist in their old workbook.
        if(workbook != styledWorkbook) {
            styledWorkbook = workbook;
            arialFont = null;
            cellStyles.clear();
        }

        // HashMap accepts a null key, so the null alignment gets its own cached style. Alignments
        // LEFT, CENTER, LEFT yield two styles that share one font. The mapping function leaves
        // cellStyles untouched, so calling getArialFont from inside computeIfAbsent does not
        // change the map while it is being computed.
        return cellStyles.computeIfAbsent(horizontalAlignment, alignment -> {
            var cellStyle = workbook.createCellStyle();
            cellStyle.setFont(getArialFont(workbook));

            // A null alignment skips setAlignment, so the style keeps the alignment a new style
            // starts with instead of being given a null value.
            if(alignment != null) {
                cellStyle.setAlignment(alignment);
            }

            return cellStyle;
        });
    }
}
