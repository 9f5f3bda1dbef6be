/*
 * Fetches a single SonarQube view by key through the typed views API and maps the response text
 * onto SonarQubeView with Gson.
 */
package es.lornelio.managers;

import com.google.gson.Gson;

import es.lornelio.api.views.SonarQubeView;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.ParamsUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.views.ShowRequest;

public class SonarQubeViewManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeViewManager.class);
    private final WsClient wsClient;

    public SonarQubeViewManager(WsClient wsClient) {
        this.wsClient = wsClient;
    }

    public SonarQubeViewManager(String sonarQubeUrl, String token) {
        this.wsClient = WsClientFactories.getDefault()
                .newClient(HttpConnector.newBuilder()
                        .url(sonarQubeUrl)
                        .token(token)
                        .build());
    }

    /**
     * A key without a value is rejected with IllegalArgumentException before any request is made.
     * Failures in the request or in Gson parsing are wrapped in SonarQubeException, so the caller
     * sees only these two exception types from this method.
     */
    public SonarQubeView getSonarQubeView(String key) throws IllegalArgumentException, SonarQubeException {
        LOGGER.debug("Trying to obtain views from key {}", key);
        if (ParamsUtils.hasValue(key)) {
            try {
                var request = new ShowRequest();
                request.setKey(key);
                LOGGER.debug("Created show request...");
                var response = this.wsClient.views().show(request);
                LOGGER.debug("Response obtained, trying to parse json to object...");
                var gson = new Gson();
                return gson.fromJson(response, SonarQubeView.class);
            } catch (Exception ex) {
                throw new SonarQubeException(ex);
            }
        } else {
            throw new IllegalArgumentException("Key value is not valid!");
        }
    }

}
