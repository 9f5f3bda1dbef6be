package es.lornelio.managers;

import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * Reads server information, caching the version per base url.
 */
public class SonarQubeServerManager {
    /**
     * Static field with SonarQube server version of instances connected, keyed by base url
     */
    private static final Map<String, String> CLIENT_VERSIONS_MAP = new HashMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeServerManager.class);

    private final WsClient wsClient;

    public SonarQubeServerManager(WsClient wsClient) {
        this.wsClient = wsClient;
    }

    public SonarQubeServerManager(String serverUrl, String token) {
        this.wsClient = WsClientFactories.getDefault()
                .newClient(HttpConnector.newBuilder()
                        .url(serverUrl)
                        .token(token)
                        .build());
    }

    /**
     * Get SonarQube version with cache support
     *
     * @return the SonarQube version of instance connected
     * @throws SonarQubeException if an error occurs during process
     */
    protected static String getSonarQubeVersion(WsClient wsClient) throws SonarQubeException {
        return new SonarQubeServerManager(wsClient).getSonarQubeVersion();
    }

    /**
     * Check if SonarQube has authentication enabled
     *
     * @param wsClient WsClient
     * @return true if exists authentication, false if not
     * @throws SonarQubeException if the connection status cannot be obtained
     */
    protected static boolean isAuthenticationRequired(WsClient wsClient) throws SonarQubeException {
        return new SonarQubeServerManager(wsClient).isAuthenticationRequired();
    }

    /**
     * Get SonarQube version. Caches response by base url
     *
     * @return the SonarQube version of instance connected
     * @throws SonarQubeException if an error occurs during process
     */
    public String getSonarQubeVersion() throws SonarQubeException {
        try {
            String baseUrl = wsClient.wsConnector().baseUrl();

            // A null or empty url is rejected here, but the exception is then caught below and
            // rewrapped by the generic branch.
            if (baseUrl == null || baseUrl.isEmpty()) {
                throw new SonarQubeException("We cannot obtain SonarQube version from null or empty base url");
            }

            // try get version of current client from cache
            if (!CLIENT_VERSIONS_MAP.containsKey(baseUrl)) {
                LOGGER.debug("First call to get SonarQube version, we call API...");
                // The version is fetched once per base url and kept for the life of the process; a
                // server upgrade is not seen until restart.
                String sonarQubeVersion = wsClient.server().version();

                // save on map and cache that the current instance has the SonarQube version
                CLIENT_VERSIONS_MAP.put(baseUrl, sonarQubeVersion);
            } else {
                LOGGER.debug("Client has SonarQube version saved on cache, return cache version");
                LOGGER.debug("SonarQube version: {}", CLIENT_VERSIONS_MAP.get(baseUrl));
            }

            return CLIENT_VERSIONS_MAP.get(baseUrl);
        } catch (HttpException e) {
            LOGGER.debug("Error getting SonarQube version");
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.debug("Error getting SonarQube version");
            throw new SonarQubeException(String.format("Error getting SonarQube version -> %s", e.getMessage()), e);
        }
    }

    /**
     * Calls the authentication validate service to check if authentication is required
     *
     * @return true if it requires authentication, false otherwise.
     * @throws SonarQubeException if the connection status cannot be obtained
     */
    public boolean isAuthenticationRequired() throws SonarQubeException {
        try {
            String responseAuthenticationValidate = wsClient.authentication()
                    .validate();
            boolean required;
            //e.g. result --> {"valid":false}"
            required = responseAuthenticationValidate.contains("false");
            LOGGER.debug("SonarQube authentication required: {}", required);

            return required;
        } catch (HttpException e) {
            LOGGER.debug("Error checking SonarQube authentication ");
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.debug("Error checking SonarQube authentication");
            throw new SonarQubeException(String.format("Error checking SonarQube authentication -> %s", e.getMessage()));
        }
    }
}
