/*
 * Gathers one static creation method per SonarQube manager type, and each method returns a new
 * manager on every call, with no caching or shared state. Every manager comes with two overloads:
 * one takes an already built WsClient, so several managers can share one connection, and the other
 * takes a server URL and user token, so the manager builds its own client. The issue, measure,
 * overview and project managers also take a Locale. Because this class sits in the same package as
 * the managers, its methods can reach protected constructors, such as the permissions manager's.
 */
package es.lornelio.managers;

import es.lornelio.exceptions.SonarQubeException;

import java.util.Locale;

import org.sonarqube.ws.client.WsClient;

/**
 * Factory class with static initializers methods to all available SonarQube managers.
 */
public class SonarQubeManagerFactory {

  /**
   * Private so the class cannot be instantiated; it only serves its static methods.
   */
  private SonarQubeManagerFactory() {
  }

  /**
   * Wraps the given client, so custom requests use the caller's connection and credentials; the
   * permissions manager relies on this to send its template group requests through its own client.
   */
  public static SonarQubeCustomRequestManager createSonarQubeCustomRequestManager(WsClient wsClient) {
    return new SonarQubeCustomRequestManager(wsClient);
  }

  /**
   * Gives the manager its own connection, built from the URL and token, instead of a shared
   * client.
   */
  public static SonarQubeCustomRequestManager createSonarQubeCustomRequestManager(final String serverUrl,
                                                                                  final String userToken) {
    return new SonarQubeCustomRequestManager(serverUrl, userToken);
  }

  public static SonarQubeHotspotManager createSonarQubeHotspotManager(final WsClient wsClient) {
    return new SonarQubeHotspotManager(wsClient);
  }

  public static SonarQubeHotspotManager createSonarQubeHotspotManager(final String serverUrl, final String userToken) {
    return new SonarQubeHotspotManager(serverUrl, userToken);
  }

  /**
   * The locale is passed through untouched to the constructor; nothing here checks it or the
   * client, so a null reaches the manager as is.
   */
  public static SonarQubeIssueManager createSonarQubeIssueManager(final WsClient wsClient, final Locale locale) {
    return new SonarQubeIssueManager(wsClient, locale);
  }

  public static SonarQubeIssueManager createSonarQubeIssueManager(final String serverUrl, final String userToken, final Locale locale) {
    return new SonarQubeIssueManager(serverUrl, userToken, locale);
  }

  public static SonarQubeMeasureManager createSonarQubeMeasureManager(final WsClient wsClient, final Locale locale) {
    return new SonarQubeMeasureManager(wsClient, locale);
  }

  public static SonarQubeMeasureManager createSonarQubeMeasureManager(final String serverUrl, final String userToken, final Locale locale) {
    return new SonarQubeMeasureManager(serverUrl, userToken, locale);
  }

  public static SonarQubeMetricManager createSonarQubeMetricManager(final WsClient wsClient) {
    return new SonarQubeMetricManager(wsClient);
  }

  public static SonarQubeMetricManager createSonarQubeMetricManager(final String serverUrl, final String userToken) {
    return new SonarQubeMetricManager(serverUrl, userToken);
  }

  /**
   * Declares SonarQubeException because the overview manager's constructor can throw it, unlike
   * the other managers built here.
   */
  public static SonarQubeOverviewManager createSonarQubeOverviewManager(final WsClient wsClient, final Locale locale) throws
          SonarQubeException {
    return new SonarQubeOverviewManager(wsClient, locale);
  }

  public static SonarQubeOverviewManager createSonarQubeOverviewManager(final String serverUrl, final String userToken,
                                                                        final Locale locale) throws SonarQubeException {
    return new SonarQubeOverviewManager(serverUrl, userToken, locale);
  }

  public static SonarQubeProjectManager createSonarQubeProjectManager(final WsClient wsClient, final Locale locale) {
    return new SonarQubeProjectManager(wsClient, locale);
  }

  public static SonarQubeProjectManager createSonarQubeProjectManager(final String serverUrl,
                                                                      final String userToken, final Locale locale) {
    return new SonarQubeProjectManager(serverUrl, userToken, locale);
  }

  public static SonarQubeQualityProfileManager createSonarQubeQualityProfileManager(final WsClient wsClient) {
    return new SonarQubeQualityProfileManager(wsClient);
  }

  public static SonarQubeQualityProfileManager createSonarQubeQualityProfileManager(final String serverUrl, final String userToken) {
    return new SonarQubeQualityProfileManager(serverUrl, userToken);
  }

  public static SonarQubeRuleManager createSonarQubeRuleManager(final WsClient wsClient) {
    return new SonarQubeRuleManager(wsClient);
  }

  public static SonarQubeRuleManager createSonarQubeRuleManager(final String serverUrl, final String userToken) {
    return new SonarQubeRuleManager(serverUrl, userToken);
  }

  public static SonarQubeServerManager createSonarQubeServerManager(final WsClient wsClient) {
    return new SonarQubeServerManager(wsClient);
  }

  public static SonarQubeServerManager createSonarQubeServerManager(final String serverUrl, final String userToken) {
    return new SonarQubeServerManager(serverUrl, userToken);
  }

  public static SonarQubeSettingsManager createSonarQubeSettingsManager(final WsClient wsClient) {
    return new SonarQubeSettingsManager(wsClient);
  }

  public static SonarQubeSettingsManager createSonarQubeSettingsManager(final String serverUrl, final String userToken) {
    return new SonarQubeSettingsManager(serverUrl, userToken);
  }

  public static SonarQubeUserManager createSonarQubeUserManager(final WsClient wsClient) {
    return new SonarQubeUserManager(wsClient);
  }

  public static SonarQubeUserManager createSonarQubeUserManager(final String serverUrl, final String userToken) {
    return new SonarQubeUserManager(serverUrl, userToken);
  }

  public static SonarQubeAdminManager createSonarQubeAdminManager(final WsClient wsClient) {
    return new SonarQubeAdminManager(wsClient);
  }

  public static SonarQubeAdminManager createSonarQubeAdminManager(final String serverUrl, final String userToken) {
    return new SonarQubeAdminManager(serverUrl, userToken);
  }

  public static SonarQubeLanguageManager createSonarQubeLanguageManager(final WsClient wsClient) {
    return new SonarQubeLanguageManager(wsClient);
  }

  public static SonarQubeLanguageManager createSonarQubeLanguageManager(final String serverUrl, final String userToken) {
    return new SonarQubeLanguageManager(serverUrl, userToken);
  }

  public static SonarQubeTagManager createSonarQubeTagManager(final WsClient wsClient) {
    return new SonarQubeTagManager(wsClient);
  }

  public static SonarQubeTagManager createSonarQubeTagManager(final String serverUrl, final String userToken) {
    return new SonarQubeTagManager(serverUrl, userToken);
  }

  /**
   * Reaches the protected constructor, which only stores the client; code outside this package
   * that is not a subclass must come through here.
   */
  public static SonarQubePermissionsManager createSonarQubePermissionsManager(final WsClient wsClient) {
    return new SonarQubePermissionsManager(wsClient);
  }

  /**
   * The permissions manager builds a new WsClient from the URL and token through the default
   * client factory, so each call creates a separate client even for the same server.
   */
  public static SonarQubePermissionsManager createSonarQubePermissionsManager(final String serverUrl, final String userToken) {
    return new SonarQubePermissionsManager(serverUrl, userToken);
  }

  public static SonarQubeViewManager createSonarQubeViewManager(final WsClient wsClient) {
    return new SonarQubeViewManager(wsClient);
  }

  public static SonarQubeViewManager createSonarQubeViewManager(final String serverUrl, final String userToken) {
    return new SonarQubeViewManager(serverUrl, userToken);
  }

  /**
   * The quality gate manager's constructors are public, so this method is a convenience rather
   * than the only way to get one; the client is stored as given.
   */
  public static SonarQubeQualityGateManager createSonarQubeQualityGateManager(final WsClient wsClient) {
    return new SonarQubeQualityGateManager(wsClient);
  }

  /**
   * The manager sets the token on an HttpConnector built for that URL and keeps the client created
   * from it.
   */
  public static SonarQubeQualityGateManager createSonarQubeQualityGateManager(final String serverUrl, final String userToken) {
    return new SonarQubeQualityGateManager(serverUrl, userToken);
  }
}
