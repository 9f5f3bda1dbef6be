package com.zalrolin.sonar.plugins.report.util;

/**
 * Constants shared by the reports.
 */
public final class ReportConstants {

    /**
     * Maximum height, in points, of the footer logo; a higher image is scaled down to it.
     */
    public static final int MAX_FOOTER_LOGO_HEIGHT = 25;

    /**
     * Holds only constants; the private constructor keeps it from being instantiated.
     */
    private ReportConstants() {
    }
}
