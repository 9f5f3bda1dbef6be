/*
 * Derives geometry for a circular coverage ring from a size and a coverage percentage: the centre
 * sits at half the size, the radius at 90% of that, and arc lengths are percentages of the
 * circle's circumference.
 */
package es.lornelio.model;

public class CoverageSVGParams {

    private final static double DEFAULT_COVERAGE_SVG_MAX_PERCENTAGE = 95.0;
    private final static double DEFAULT_COVERAGE_SVG_MIN_PERCENTAGE = 5.0;
    private final Double coverageValue;
    private final Double size;

    public CoverageSVGParams(final Double coverageValue, final Double size) {
        this.coverageValue = coverageValue;
        this.size = size;
    }

    private static double getPercentageValue(final double value, final double percentage) {
        return (value * percentage) / 100;
    }

    /**
     * Size 100 gives centre 50 and radius 45, hence 5.
     */
    public Double getEllipticalArc() {
        return getCoordinate() - getRadio();
    }

    public Double getCoordinate() {
        return size / 2;
    }

    public Double getRadio() {
        return getPercentageValue(size / 2, 90);
    }

    public Double getStrokeWidth() {
        return size / 10;
    }

    public Double getStrokeGapWidth() {
        return getStrokeWidth() + 1;
    }

    public Double getGapWidth() {
        return getPercentageValue(2, getTotal());
    }

    public Double getSVGValue() {
        return getPercentageValue(getValue(), getTotal());
    }

    public Double getValue() {
        // Only values strictly between 0 and 100 are clamped into 5..95, e.g. 97 becomes 95 and 2
        // becomes 5; 0, 100 and out-of-range values pass through unchanged.
        return coverageValue > 0 && coverageValue < 100 ? DEFAULT_COVERAGE_SVG_MAX_PERCENTAGE < coverageValue ? DEFAULT_COVERAGE_SVG_MAX_PERCENTAGE : Math.max(DEFAULT_COVERAGE_SVG_MIN_PERCENTAGE, coverageValue) : coverageValue;
    }

    public Double getTotal() {
        return getRadio() * Math.PI * 2;
    }

}
