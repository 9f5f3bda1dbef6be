package com.zalrolin.sonar.plugins.report.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Drawing helpers of the PDF reports and the metrics they show.
 */
public final class PdfUtils {

    /**
     * Metric keys read back from the measures map by the PDF and Excel reports; the new code
     * ones are read as "key-period1".
     */
    public static final List<String> METRIC_KEYS = Collections.unmodifiableList(Arrays.asList(
            "ncloc", "reliability_rating", "security_rating", "sqale_rating",
            "bugs", "vulnerabilities", "code_smells", "security_hotspots", "sqale_debt_ratio",
            "coverage", "tests", "duplicated_lines_density", "duplicated_blocks",
            "new_bugs", "new_vulnerabilities", "new_code_smells", "new_security_hotspots", "new_sqale_debt_ratio",
            "new_reliability_rating", "new_security_rating", "new_maintainability_rating",
            "new_coverage", "new_duplicated_lines_density"));

    private PdfUtils() {
    }
}
