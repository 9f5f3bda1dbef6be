/*
 * Fetches the languages installed on a SonarQube instance. The client's languages list call
 * returns raw JSON text, which Gson maps to a response object whose language list is returned. The
 * client is either passed in or built from a URL and token.
 */
package es.lornelio.managers;

import com.google.gson.Gson;

import es.lornelio.api.SonarQubeLanguage;
import es.lornelio.api.SonarQubeLanguagesResponse;
import es.lornelio.exceptions.SonarQubeException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.languages.ListRequest;

public class SonarQubeLanguageManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeLanguageManager.class);

	private final WsClient wsClient;

	public SonarQubeLanguageManager(WsClient wsClient) {
		this.wsClient = wsClient;
	}

	public SonarQubeLanguageManager(String sonarQubeURL, String accessToken) {
		this.wsClient = WsClientFactories.getDefault()
				.newClient(HttpConnector.newBuilder().url(sonarQubeURL).token(accessToken).build());
	}

	/**
	 * Builds a new manager on the given client; the receiving instance is not used.
	 */
	protected List<SonarQubeLanguage> getInstanceLanguages(WsClient wsClient) throws SonarQubeException {
		return new SonarQubeLanguageManager(wsClient).getInstanceLanguages();
	}

	public List<SonarQubeLanguage> getInstanceLanguages() throws SonarQubeException {
		SonarQubeLanguagesResponse response;
		String stringResponse;

		LOGGER.debug("Getting all instance languages...");

		try {
			LOGGER.debug("Calling API to obtain results...");
			// An empty ListRequest sets no filter or paging options.
			stringResponse = wsClient.languages().list(new ListRequest());

			response = new Gson().fromJson(stringResponse, SonarQubeLanguagesResponse.class);

			LOGGER.debug("Results obtained...");

			LOGGER.debug("Getting all instance languages finish...");

			// If the body parsed to null, as Gson does for empty text, the call on the null
			// response throws here and is wrapped below.
			return response.getLanguages();
		} catch (Exception e) {
			LOGGER.error("An error occurred getting all instance languages.");
			// Every failure, whether from the call, the parsing or a null response, surfaces as
			// SonarQubeException with its cause kept.
			throw new SonarQubeException(e);
		}
	}
}
