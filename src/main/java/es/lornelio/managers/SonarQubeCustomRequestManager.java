/*
 * Sends arbitrary GET or POST calls to a SonarQube instance's web API, chosen by service and
 * method name, and returns the body as a string, a Gson JsonObject or a class the caller picks.
 * Every public and static helper leads to one private method. That method joins the client's base
 * URL, '/api/', the service and the method, copies each parameter onto the request and runs it
 * through the client's connector. Errors are never thrown: a failure or a null body yields the
 * string '{}', so the JSON variants return an empty object or an instance with default fields.
 */
package es.lornelio.managers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import es.lornelio.api.SonarQubeCustomRequestParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.client.GetRequest;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.PostRequest;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.WsRequest;
import org.sonarqube.ws.client.WsResponse;

public class SonarQubeCustomRequestManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeCustomRequestManager.class);

	private final WsClient wsClient;

	public SonarQubeCustomRequestManager(WsClient wsClient) {
		this.wsClient = wsClient;
	}

	public SonarQubeCustomRequestManager(String sonarQubeURL, String accessToken) {
		this.wsClient = WsClientFactories.getDefault()
				.newClient(HttpConnector.newBuilder().url(sonarQubeURL).token(accessToken).build());
	}

	/**
	 * Static shortcut that wraps the given client in a new manager for a single GET call.
	 */
	protected static String callCustomGetMethod(WsClient wsClient, String apiService, String apiMethod,
			List<SonarQubeCustomRequestParam> params) {
		return new SonarQubeCustomRequestManager(wsClient).callCustomGetMethodWithStringResponse(apiService, apiMethod,
				params);
	}

	protected static JsonObject callCustomGetMethodWithJsonObjectResponse(WsClient wsClient, String apiService,
			String apiMethod, List<SonarQubeCustomRequestParam> params) {
		return new SonarQubeCustomRequestManager(wsClient).callCustomGetMethodWithJsonObjectResponse(apiService,
				apiMethod, params);
	}

	protected static <T> T callCustomGetMethodWithSpecificResponseType(WsClient wsClient, String apiService,
			String apiMethod, List<SonarQubeCustomRequestParam> params, Class<T> responseClass) {
		return new SonarQubeCustomRequestManager(wsClient).callCustomGetMethodWithSpecificResponseType(apiService,
				apiMethod, params, responseClass);
	}

	public String callCustomGetMethodWithStringResponse(String apiService, String apiMethod,
			List<SonarQubeCustomRequestParam> params) {
		return this.callCustomRequestMethodWithStringResponse(WsRequest.Method.GET, apiService, apiMethod, params);
	}

	/**
	 * A new Gson parses the GET body. Because failures give '{}', the result is then an empty
	 * object rather than null.
	 */
	public JsonObject callCustomGetMethodWithJsonObjectResponse(String apiService, String apiMethod,
			List<SonarQubeCustomRequestParam> params) {
		return new Gson().fromJson(callCustomGetMethodWithStringResponse(apiService, apiMethod, params),
				JsonObject.class);
	}

	/**
	 * Maps the body onto responseClass; after a failed call the instance has only Gson default
	 * field values.
	 */
	public <T> T callCustomGetMethodWithSpecificResponseType(String apiService, String apiMethod,
			List<SonarQubeCustomRequestParam> params, Class<T> responseClass) {
		return new Gson().fromJson(callCustomGetMethodWithStringResponse(apiService, apiMethod, params),
				responseClass);
	}

	public String callCustomPostMethodWithStringResponse(String apiService, String apiMethod,
			List<SonarQubeCustomRequestParam> params) {
		return this.callCustomRequestMethodWithStringResponse(WsRequest.Method.POST, apiService, apiMethod, params);
	}

	private String callCustomRequestMethodWithStringResponse(WsRequest.Method method, String apiService,
			String apiMethod, List<SonarQubeCustomRequestParam> params) {
		String res;
		StringBuilder sonarQubeInstanceUrlBuilder;
		StringBuilder apiServiceUrlBuilder;
		StringBuilder apiMethodUrlBuilder;
		StringBuilder completeFullUrlBuilder;
		WsRequest request;

		try {

			LOGGER.debug("Calling custom {} method for api service ({}) and method ({})", method, apiService,
					apiMethod);

			sonarQubeInstanceUrlBuilder = new StringBuilder(wsClient.wsConnector().baseUrl());
			apiServiceUrlBuilder = new StringBuilder(apiService);
			apiMethodUrlBuilder = new StringBuilder(apiMethod);
			completeFullUrlBuilder = new StringBuilder();

			// One trailing slash on the base URL and one leading slash on the service and on the
			// method are trimmed, so each join has a single separator. For example, base 'base/'
			// with service '/issues' and method 'search' gives 'base/api/issues/search'.
			if (sonarQubeInstanceUrlBuilder.toString().endsWith("/")) {
				sonarQubeInstanceUrlBuilder.setLength(sonarQubeInstanceUrlBuilder.length() - 1);
			}

			if (apiServiceUrlBuilder.toString().startsWith("/")) {
				apiServiceUrlBuilder.deleteCharAt(0);
			}

			if (apiMethodUrlBuilder.toString().startsWith("/")) {
				apiMethodUrlBuilder.deleteCharAt(0);
			}

			completeFullUrlBuilder.append(sonarQubeInstanceUrlBuilder).append("/api/").append(apiServiceUrlBuilder)
					.append("/").append(apiMethodUrlBuilder);

			// Any method other than POST is sent as GET. A null params list fails at forEach
			// inside the try and ends as '{}'.
			if (method.equals(WsRequest.Method.POST)) {
				request = new PostRequest(completeFullUrlBuilder.toString());
				params.forEach(sonarQubeRequestParam -> ((PostRequest) request)
						.setParam(sonarQubeRequestParam.getParamKey(), sonarQubeRequestParam.getParamValue()));
			} else {
				request = new GetRequest(completeFullUrlBuilder.toString());
				params.forEach(sonarQubeRequestParam -> ((GetRequest) request)
						.setParam(sonarQubeRequestParam.getParamKey(), sonarQubeRequestParam.getParamValue()));
			}

			// failIfNotSuccessful throws for a non-success HTTP status, which lands in the catch;
			// try-with-resources closes the response.
			try (WsResponse response = wsClient.wsConnector().call(request).failIfNotSuccessful()) {
				res = response.content();

				// A null body is replaced with '{}' so the JSON parsers above never receive null.
				if (res != null) {
					LOGGER.debug("Calling custom {} method successfully, returning result...", method);
					return res;
				} else {
					LOGGER.warn("Calling custom {} method return null response... we return empty response...", method);
					return "{}";
				}
			}
		} catch (Exception exception) {
			// The error log carries only the message; the debug log gets the full stack trace
			// because SLF4J treats the trailing exception argument as the throwable.
			LOGGER.error("Error calling custom {} method for api service ({}) and method ({}). Reason -> {}", method,
					apiService, apiMethod, exception.getMessage());
			LOGGER.debug("Error calling custom {} method for api service ({}) and method ({})", method, apiService,
					apiMethod, exception);

			// The failure is swallowed, so callers cannot tell a failed call from an empty JSON
			// reply.
			return "{}";
		}
	}
}
