package es.lornelio.managers;

import es.lornelio.exceptions.SonarQubeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Qualitygates;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.qualitygates.ListRequest;
import org.sonarqube.ws.client.qualitygates.ShowRequest;

/**
 * SonarQube java client for Quality Gates.
 * <p>
 * With all methods available in this manager you will be able to call for
 * Quality Gates at a specific SonarQube server.
 */
public class SonarQubeQualityGateManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeQualityGateManager.class);
  private final WsClient wsClient;

  /**
   * Every call made by this manager goes through this client.
   */
  public SonarQubeQualityGateManager(WsClient wsClient) {
    this.wsClient = wsClient;
  }

  /**
   * Builds a separate client that authenticates with the user token.
   */
  public SonarQubeQualityGateManager(final String serverUrl, final String userToken) {
    this.wsClient = WsClientFactories.getDefault().newClient(HttpConnector.newBuilder()
            .url(serverUrl)
            .token(userToken)
            .build());
  }

  /**
   * Get all Server Quality Gates declared with their attached conditions.
   *
   * @return Map of Quality Gate name and its conditions
   * @throws SonarQubeException in case an error has occurred while getting quality gates with conditions
   */
  public Map<String, List<Qualitygates.ShowWsResponse.Condition>> getQualityGatesWithConditions() throws SonarQubeException {
    LOGGER.debug("Getting Quality Gates with conditions...");

    try {
      LOGGER.debug("Getting quality gates...");
      final Map<String, List<Qualitygates.ShowWsResponse.Condition>> qualityGatesConditionsMap = new HashMap<>();
      // The gate list comes from a single request with no paging.
      final Qualitygates.ListWsResponse listWsResponse = wsClient.qualitygates().list(new ListRequest());
      List<Qualitygates.ListWsResponse.QualityGate> qualitygatesList = listWsResponse.getQualitygatesList();
      LOGGER.debug("Getting quality gates successfully. Quality Gates found ({})", qualitygatesList.size());
      LOGGER.debug("Processing Quality Gates names...");
      // Names are collected first and then used as the lookup key for each show request.
      List<String> qualityGatesNames = new ArrayList<>();
      qualitygatesList.forEach(qualityGate -> qualityGatesNames.add(qualityGate.getName()));
      LOGGER.debug("Quality Gates names processed.");

      LOGGER.debug("Getting Quality Gates conditions...");
      qualityGatesNames.forEach(name -> {
        final ShowRequest showRequest = new ShowRequest();
        // Gates are looked up by name, not by id. Two gates with the same name would both map to
        // one entry.
        showRequest.setName(name);
        final List<Qualitygates.ShowWsResponse.Condition> qualityGateConditions = wsClient.qualitygates().show(showRequest).getConditionsList();
        // The last show result for a given name overwrites any earlier one.
        qualityGatesConditionsMap.put(name, qualityGateConditions);
      });

      LOGGER.debug("Getting Quality Gates with conditions finish successfully...");
      return qualityGatesConditionsMap;
    } catch (Exception e) {
      throw new SonarQubeException(e);
    }
  }
}
