/*
 * Holds four measures as doubles: lines, coverage, duplication density and issues. Each field
 * defaults to 0.0, so an unset measure can't be told apart from a real zero.
 */
package es.lornelio.api;

public class SonarQubeAppMeasure {

    /**
     * Line and issue counts are doubles too, so whole-number counts are held as floating point.
     */
    private double lines;
    private double coverage;
    private double duplicationDensity;
    private double issues;

    public double getLines() {
        return lines;
    }

    public void setLines(double lines) {
        this.lines = lines;
    }

    public double getCoverage() {
        return coverage;
    }

    public void setCoverage(double coverage) {
        this.coverage = coverage;
    }

    public double getDuplicationDensity() {
        return duplicationDensity;
    }

    public void setDuplicationDensity(double duplicationDensity) {
        this.duplicationDensity = duplicationDensity;
    }

    public double getIssues() {
        return issues;
    }

    public void setIssues(double issues) {
        this.issues = issues;
    }
}
