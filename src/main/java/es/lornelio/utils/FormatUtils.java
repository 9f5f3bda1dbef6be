package es.lornelio.utils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Util class of Format tools
 */
public class FormatUtils {
    private FormatUtils() {
        // Nothing to do
    }

    /**
     * Return a Number formatter with 1 decimal as max.
     *
     * @return Number formatter
     */
    public static NumberFormat getNumber() {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(1);
        return format;
    }

    /**
     * Return a Number formatter with locale and 1 decimal as max.
     *
     * @return Number formatter
     */
    public static NumberFormat getNumber(Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setMaximumFractionDigits(1);
        return format;
    }

    /**
     * Return a Percentage formatter with 1 decimal as max.
     *
     * @return Percentage formatter
     */
    public static NumberFormat getPercentage() {
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMaximumFractionDigits(1);
        return format;
    }

    /**
     * Return a Percentage formatter with locale and 1 decimal as max.
     *
     * @return Percentage formatter
     */
    public static NumberFormat getPercentage(Locale locale) {
        NumberFormat format = NumberFormat.getPercentInstance(locale);
        format.setMaximumFractionDigits(1);
        return format;
    }

    /**
     * Thresholds are exclusive upper bounds and must ascend; a value exactly equal to d returns e,
     * above d returns "E", so with d = 20 a value of 20 yields e.
     */
    public static String toRating(double value, double a, double b, double c, double d, String e) {
        if (value < a) {
            return "A";
        } else if (value < b) {
            return "B";
        } else if (value < c) {
            return "C";
        } else if (value < d) {
            return "D";
        } else if (value > d) {
            return "E";
        } else {
            return e;
        }
    }

    public static String duplicatedLinesToRating(double value) {
        // Duplication percent 4 gives "B", 20 gives "E" through the fallback.
        return toRating(value, 3.0D, 5.0D, 10.0D, 20.0D, "E");
    }

    /**
     * @param value coverage (0-100)
     * @return Return the rating depend of the coverage value.
     */
    public static String coverageToRating(Double value) {
        if (value == null) {
            return "NO_DATA";
        }

        if (value < 30.0) {
            return "E";
        } else if (value < 50.0) {
            return "D";
        } else if (value < 70.0) {
            return "C";
        } else if (value < 80.0) {
            return "B";
        } else {
            return "A";
        }
    }

    public static DateFormat getDate() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM);
    }

    public static DateFormat getDate(Locale locale) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    }

    /**
     * @param rating valid rating (1,2,3,4,5), ratings begins at 1 not zero
     * @return the rating conversion (A,B,C,D,E)
     */
    public static String toRating(String rating) {
        // Only the exact strings "1.0" to "4.0" match; "1" or null return "E".
        if ("1.0".equals(rating)) {
            return "A";
        } else if ("2.0".equals(rating)) {
            return "B";
        } else if ("3.0".equals(rating)) {
            return "C";
        } else if ("4.0".equals(rating)) {
            return "D";
        } else {
            return "E";
        }
    }

    /**
     * @param rating valid rating (1,2,3,4,5), ratings begins at 1 not zero
     * @return the rating conversion (A,B,C,D,E)
     */
    public static String toRating(Long rating) {
        // converts rating to their real key to avoid problems with ranges
        double value = Math.round(rating);

        if (value == 1.0D) {
            return "A";
        } else if (value == 2.0D) {
            return "B";
        } else if (value == 3.0D) {
            return "C";
        } else if (value == 4.0D) {
            return "D";
        } else {
            return "E";
        }
    }

    public static double ratingToDouble(String rating) {
        if ("A".equals(rating)) {
            return 1.0D;
        } else if ("B".equals(rating)) {
            return 2.0D;
        } else if ("C".equals(rating)) {
            return 3.0D;
        } else if ("D".equals(rating)) {
            return 4.0D;
        } else {
            return 5.0D;
        }
    }

    public static String doubleToRating(double rating) {
        // converts rating to their real key to avoid problems with ranges
        double value = Math.round(rating);

        if (value == 1.0D) {
            return "A";
        } else if (value == 2.0D) {
            return "B";
        } else if (value == 3.0D) {
            return "C";
        } else if (value == 4.0D) {
            return "D";
        } else {
            return "E";
        }
    }

    /**
     * @param ncloc lines of code, string
     * @return lines of code rating
     */
    public static String toSizeRating(String ncloc) {
        // Throws NumberFormatException for non-numeric input and NullPointerException on null.
        Long lns = Long.parseLong(ncloc);
        if (lns < 1000L) {
            return "XS";
        } else if (1000L <= lns && lns < 10000L) {
            return "S";
        } else if (10000L <= lns && lns < 100000L) {
            return "M";
        } else if (100000L <= lns && lns < 500000L) {
            return "L";
        } else {
            return "XL";
        }
    }

    /**
     * @param ncloc lines of code
     * @return lines of code rating
     */
    public static String toSizeRating(Double ncloc) {
        // A null argument throws on unboxing; the lower bound checks in each branch are always
        // true after the previous one failed.
        if (ncloc < 1000.0D) {
            return "XS";
        } else if (1000.0D <= ncloc && ncloc < 10000.0D) {
            return "S";
        } else if (10000.0D <= ncloc && ncloc < 100000.0D) {
            return "M";
        } else if (100000.0D <= ncloc && ncloc < 500000.0D) {
            return "L";
        } else {
            return "XL";
        }
    }

    /**
     * @param ncloc lines of code
     * @return lines of code rating
     */
    public static String toSizeRating(Long ncloc) {
        if (ncloc < 1000) {
            return "XS";
        } else if (1000 <= ncloc && ncloc < 10000) {
            return "S";
        } else if (10000 <= ncloc && ncloc < 100000) {
            return "M";
        } else if (100000 <= ncloc && ncloc < 500000) {
            return "L";
        } else {
            return "XL";
        }
    }

    public static String toCoverageRating(Double coverage) {
        if (coverage == null) {
            return "NO_DATA";
        }
        if (coverage < 30.0) {
            return "E";
        }
        if (coverage < 50.0) {
            return "D";
        }
        if (coverage < 70.0) {
            return "C";
        }
        if (coverage < 80.0) {
            return "B";
        }
        return "A";
    }

    public static String toDuplicationsRating(Double duplicatePercentage) {
        return duplicatedLinesToRating(duplicatePercentage);
    }

    /**
     * A null rate throws on unboxing; 79 gives "B", 80 gives "A".
     */
    public static String toHealthRating(Long healthRate) {
        if (healthRate < 20L) {
            return "E";
        }
        if (healthRate < 40L) {
            return "D";
        }
        if (healthRate < 60L) {
            return "C";
        }
        if (healthRate < 80L) {
            return "B";
        }
        return "A";
    }

    /**
     * Translate an internal map containing metrics, to an external map containing all metrics formatted ready to show them.
     *
     * @param internalMap map containing metrics
     * @return map formatted
     */
    public static Map<String, Map<String, String>> formatProjectMeasuresMap(Map<String, Map<String, Long>> internalMap, Locale locale) {
        Map<String, Map<String, String>> map = new HashMap<>();

        for (Map.Entry<String, Map<String, Long>> projectEntry : internalMap.entrySet()) {
            String project = projectEntry.getKey();
            Map<String, Long> projectMeasures = projectEntry.getValue();

            Map<String, String> embeddedMap = new HashMap<>();

            for (Map.Entry<String, Long> measureEntry : projectMeasures.entrySet()) {
                String metricKey = measureEntry.getKey();
                Long measure = measureEntry.getValue();
                String formattedValue;

                if (metricKey.equals(MapField.RELIABILITY_RATING)
                        || metricKey.equals(MapField.SECURITY_RATING)
                        || metricKey.equals(MapField.MAINTAINABILITY_RATING)
                        || metricKey.equals(MapField.SECURITY_REVIEW_RATING)) {
                    // Rating metrics stored as 1 to 5 become letters; alert_status 1 is OK, 2 is
                    // NONE and any other value ERROR.
                    formattedValue = FormatUtils.toRating(measure);
                } else if (metricKey.equals("alert_status")) {
                    formattedValue = "ERROR";
                    if (measure == 1) {
                        formattedValue = "OK";
                    } else if (measure == 2) {
                        formattedValue = "NONE";
                    }
                } else {
                    formattedValue = FormatUtils.getNumber(locale).format(measure);
                }

                embeddedMap.put(metricKey, formattedValue);
            }

            // Coverage is covered conditions plus covered lines over all to cover, e.g. (10-2 +
            // 90-8) / (10+90) = 0.9; any of the four keys missing throws NullPointerException.
            Double coverage = (double) ((projectMeasures.get(MapField.CONDITIONS_TO_COVER) - projectMeasures.get(MapField.UNCOVERED_CONDITIONS)) + (projectMeasures.get(MapField.LINES_TO_COVER) - projectMeasures.get(MapField.UNCOVERED_LINES))) / (projectMeasures.get(MapField.CONDITIONS_TO_COVER) + projectMeasures.get(MapField.LINES_TO_COVER));
            //when it is a 0 / 0 --> NaN --> coverage == 0.0
            if (coverage.isNaN()) {
                coverage = 0.0;
            }
            embeddedMap.put(MapField.COVERAGE,
                    FormatUtils.getPercentage(locale).format(coverage));
            embeddedMap.put("coveragePercent",
                    FormatUtils.getNumber(locale).format(coverage * 100));
            embeddedMap.put("uncoveredPercent",
                    FormatUtils.getNumber(locale).format((1 - coverage) * 100));

            // Both LINES and DUPLICATED_LINES must be present; lines 0 with duplicates gives
            // Infinity, which is not reset.
            Double duplicatedRatio = (double) projectMeasures.get(MapField.DUPLICATED_LINES) / projectMeasures.get(MapField.LINES);

            //when it is a 0 / 0 --> NaN --> duplicatedRatio == 0.0
            if (duplicatedRatio.isNaN()) {
                duplicatedRatio = 0.0;
            }

            embeddedMap.put("duplications", FormatUtils.getPercentage(locale).format(duplicatedRatio));
            // The rating takes a percent, hence the ratio times 100.
            embeddedMap.put("duplicationsRating", FormatUtils.toDuplicationsRating(duplicatedRatio * 100));

            // NCLOC must be present, or unboxing throws.
            embeddedMap.put("sizeRating", FormatUtils.toSizeRating(projectMeasures.get(MapField.NCLOC)));

            map.put(project, embeddedMap);
        }

        return map;
    }

    /**
     * Translate an internal map containing metrics, to an external map containing all metrics formatted ready to show them.
     *
     * @param internalMap map containing metrics
     * @param locale      locale used to format the values
     * @return map formatted
     */
    public static Map<String, String> formatLongMeasuresMap(Map<String, Long> internalMap, Locale locale) {
        Map<String, String> map = new HashMap<>();

        for (Map.Entry<String, Long> entry : internalMap.entrySet()) {
            String measure = entry.getKey();
            Long value = entry.getValue();
            map.put(measure, FormatUtils.getNumber(locale).format(value));
        }

        return map;
    }
}
