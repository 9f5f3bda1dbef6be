package com.zalrolin.sonar.plugins.report.manager;

/**
 * Application-level actions of the command line.
 */
public interface AppManager {

    /**
     * Ends the application with the given status
     *
     * @param status exit status
     */
    void exit(int status);
}
