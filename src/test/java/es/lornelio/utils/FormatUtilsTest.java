/*
 * Checks coverage derived by formatProjectMeasuresMap. 10 conditions and 90 lines to cover, with 2
 * and 8 uncovered, leave 10 of 100 uncovered, so coverage is 90%. As parts of a hundred, that is
 * 90 covered and 10 uncovered, without a % sign.
 */
package es.lornelio.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FormatUtilsTest {

    @Test
    void projectMeasuresGiveCoverageAsPercentAndAsPartsOfAHundred() {
        Map<String, Long> measures = Map.of(MapField.CONDITIONS_TO_COVER, 10L, MapField.UNCOVERED_CONDITIONS, 2L,
                MapField.LINES_TO_COVER, 90L, MapField.UNCOVERED_LINES, 8L,
                MapField.LINES, 200L, MapField.DUPLICATED_LINES, 0L, MapField.NCLOC, 150L);

        Map<String, String> formatted = FormatUtils.formatProjectMeasuresMap(Map.of("acme:webshop", measures), Locale.US).get("acme:webshop");

        assertEquals("90%", formatted.get(MapField.COVERAGE));
        assertEquals("90", formatted.get("coveragePercent"));
        assertEquals("10", formatted.get("uncoveredPercent"));
    }
}
