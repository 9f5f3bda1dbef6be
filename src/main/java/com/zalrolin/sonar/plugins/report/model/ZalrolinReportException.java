package com.zalrolin.sonar.plugins.report.model;

/**
 * Failure of one report step, carrying the cause's message and the step that failed.
 */
public class ZalrolinReportException extends Exception {
    private final String step;

    public ZalrolinReportException(Exception exception, String step) {
        // The cause must not be null; its message becomes this exception's message.
        super(exception.getMessage(), exception);
        this.step = step;
    }

    public String getStep() {
        return step;
    }
}
