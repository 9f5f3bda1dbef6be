/*
 * Static helpers for a report generator: they open a report template with a fallback to one
 * bundled in the jar, read the plugin version from Maven metadata, format an expiry date and query
 * a SonarQube-style web service. The web-service helpers take a WsClient, which getWsClient can
 * build from a token and the sonar.url system property. getBasicProjectInformation turns a
 * component lookup into a SonarQubeProject, and branchExists checks a branch name against the
 * project's branch list. Apart from constant strings and the logger, no state is shared, so the
 * methods can be called in any order.
 */
package com.zalrolin.sonar.plugins.report.util;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeQualifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.components.ShowRequest;
import org.sonarqube.ws.client.projectbranches.ListRequest;

public final class ReportUtils {

    private static final String URL_COULD_NOT_BE_OPENED = "URL %s could not be opened.";
    private static final String MALFORMED_TEMPLATE_URL = "Template file url %s is malformed. Using default...";
    private static final String ILLEGAL_ARGUMENT = "The path %s is incorrect. Using default...";
    private static final String DEFAULT_TEMPLATE_PATH_IN_JAR = "/static/templates/default-template.odt";
    private static final String SONARCLOUD_URL = "https://sonarcloud.io";
    private static final String SONAR_URL_PROPERTY = "sonar.url";

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportUtils.class);

    /**
     * Avoid instances of this class
     */
    private ReportUtils() {
    }

    /**
     * Get InputStream from provided URL
     *
     * @param templateUrl
     * @return
     */
    public static InputStream getTemplateInputStream(String templateUrl) {

        InputStream templateIs;

        try {
            // A null URL goes straight to the bundled default without logging a warning.
            if (templateUrl == null) {
                templateIs = getDefaultTemplate();
            } else {
                templateIs = new URL(templateUrl).openStream();
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so this handler must stay above
            // the IOException one or the code will not compile; every failure path logs and falls
            // back to the bundled template.
            LOGGER.warn(String.format(MALFORMED_TEMPLATE_URL, templateUrl));
            templateIs = getDefaultTemplate();
        } catch (IOException e) {
            LOGGER.warn(String.format(URL_COULD_NOT_BE_OPENED, templateUrl), e);
            templateIs = getDefaultTemplate();
        } catch (IllegalArgumentException e) {
            LOGGER.warn(String.format(ILLEGAL_ARGUMENT, templateUrl), e);
            templateIs = getDefaultTemplate();
        }

        return templateIs;
    }

    /**
     * Get InputStream from default template inside .jar
     *
     * @return
     */
    public static InputStream getDefaultTemplate() {
        // The leading slash resolves the path from the classpath root, and getResourceAsStream
        // returns null if no such resource is packaged.
        return ReportUtils.class.getResourceAsStream(DEFAULT_TEMPLATE_PATH_IN_JAR);
    }

    /**
     * Get this plugin version
     *
     * @return version
     */
    public static String getVersion() {

        // Maven packaging writes pom.properties under META-INF/maven/<groupId>/<artifactId>;
        // try-with-resources closes the stream even when loading fails.
        try (InputStream pomProperties = ReportUtils.class.getResourceAsStream("/META-INF/maven/com.zalrolin.sonar.plugins/zalrolin-sonarcloud-report/pom.properties")) {
            Properties properties = new Properties();
            properties.load(pomProperties);

            // If the file has no version key, "unknown" is returned, the same value as when
            // reading fails.
            return properties.getProperty("version", "unknown");
        } catch (IOException e) {
            LOGGER.warn("Unable to get version: {}", e.getMessage(), e);
            return "unknown";
        }
    }

    /**
     * Get remaining date in a readable String from long value
     *
     * @param remainingDays
     * @return
     */
    public static String getExpirationDateFromRemainingDays(long remainingDays) {

        Calendar expirationDate;
        expirationDate = new GregorianCalendar();
        // Calendar.add rolls over months and years, and a negative count moves backwards; for
        // example, adding 30 days to the 20th of a 30-day month gives the 20th of the next month.
        // The long is cast to int, so counts beyond the int range wrap.
        expirationDate.add(Calendar.DATE, (int) remainingDays);

        int day = expirationDate.get(Calendar.DATE);
        // Locale.ENGLISH gives English month names whatever the JVM default locale is, so the
        // result reads like "<Month>, 20, <year>".
        String month = expirationDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
        int year = expirationDate.get(Calendar.YEAR);

        return month + ", " + day + ", " + year;
    }

    /**
     * Get basic project information packed in a {@link SonarQubeProject}
     *
     * @param resourceIdOrKey
     * @return
     */
    public static SonarQubeProject getBasicProjectInformation(WsClient wsClient, String resourceIdOrKey) throws SonarQubeException {

        // An empty project object is returned without calling the service, so callers get an empty
        // result rather than an exception.
        if (resourceIdOrKey == null || resourceIdOrKey.isEmpty()) {
            LOGGER.warn("We cannot getting basic info from null or empty project key");
            return new SonarQubeProject();
        }

        try {
            LOGGER.debug("Getting basic project information from resource id -> {}", resourceIdOrKey);
            ShowRequest showRequest = new ShowRequest();
            showRequest.setComponent(resourceIdOrKey);
            Components.ShowWsResponse result = wsClient.components().show(showRequest);

            if (result != null) {
                Components.Component component = result.getComponent();

                // An empty key in the response falls back to the requested one. The project is
                // built only on an exact match; otherwise execution reaches the empty project at
                // the end.
                String key = component.getKey().isEmpty() ? resourceIdOrKey : component.getKey();
                if (key.equals(resourceIdOrKey))
                    return generateSonarQubeProjectWithBasicInfo(key, component);
            }
        } catch (HttpException e) {
            // HTTP failures are converted by ExceptionUtils, while any other error is wrapped with
            // the requested key and the cause's message.
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            throw new SonarQubeException(String.format("Error getting basic project info (%s) info: %s", resourceIdOrKey, e.getMessage()), e);
        }

        return new SonarQubeProject();
    }

    /**
     * Build {@link SonarQubeProject} with provided component and key
     *
     * @param key
     * @param component
     * @return
     */
    private static SonarQubeProject generateSonarQubeProjectWithBasicInfo(String key, Components.Component component) {

        SonarQubeProject sonarQubeProject = new SonarQubeProject();
        // The first ten characters are the yyyy-MM-dd part of an ISO-8601 timestamp, which drops
        // the time and offset.
        String lastAnalysis = component.getAnalysisDate().isEmpty() ? "" : component.getAnalysisDate().substring(0, 10);
        // Components without a display name are labelled with their key.
        String name = component.getName().isEmpty() ? key : component.getName();

        // Fill basic project info
        sonarQubeProject.setKey(key);
        sonarQubeProject.setName(name);
        sonarQubeProject.setLastAnalysis(lastAnalysis);
        sonarQubeProject.setVersion(component.getVersion());
        sonarQubeProject.setUuid(component.getKey()); // In SonarCloud don't exists UUID
        sonarQubeProject.setSonarQubeQualifier(SonarQubeQualifier.PROJECT);

        return sonarQubeProject;
    }

    /**
     * Lists the branches of the given project and looks for a case-sensitive exact name match. It
     * returns false after logging a warning when no branch matches or the list is empty or null.
     */
    public static boolean branchExists(WsClient wsClient, String principalProjectKey, String branchName) {
        ListRequest listRequest = new ListRequest();
        listRequest.setProject(principalProjectKey);
        ProjectBranches.ListWsResponse result = wsClient.projectBranches().list(listRequest);
        if (result != null && !result.getBranchesList().isEmpty()) {
            for (ProjectBranches.Branch branch : result.getBranchesList()) {
                if (branch.getName().equals(branchName)) return true;
            }
        }
        LOGGER.warn("Provided branch ({}) not exists, we use main project branch...", branchName);
        return false;
    }

    /**
     * Create a WsClient to interact with SonarCloud using the base URL of the
     * sonar.url system property (SonarCloud by default) and provided token
     *
     * @param token
     */
    public static WsClient getWsClient(String token) {
        // The sonar.url system property is read on every call, so changing it affects only clients
        // created afterwards; when it is not set, the SonarCloud URL is used.
        return WsClientFactories.getDefault().newClient(
                HttpConnector.newBuilder()
                             .url(System.getProperty(SONAR_URL_PROPERTY, SONARCLOUD_URL))
                             .token(token)
                             .build()
        );
    }
}
