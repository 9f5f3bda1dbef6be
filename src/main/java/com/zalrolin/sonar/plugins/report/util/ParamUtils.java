package com.zalrolin.sonar.plugins.report.util;

import es.lornelio.api.SonarQubeProject;

/**
 * Values of the report parameters as they are shown in the reports.
 */
public final class ParamUtils {

    private static final String EMPTY_VALUE = "-";

    private ParamUtils() {
    }

    /**
     * Get the project version to show
     *
     * @param project project with its basic information
     * @param emptyAsDash whether a project without version is shown as "-"
     * @return project version
     */
    public static String getProjectVersion(SonarQubeProject project, boolean emptyAsDash) {
        // A null version is treated as empty, so both give "-" with emptyAsDash and "" without it.
        String version = project.getVersion() == null ? "" : project.getVersion();
        return emptyAsDash && version.isEmpty() ? EMPTY_VALUE : version;
    }
}
