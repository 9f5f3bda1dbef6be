/*
 * Searches SonarQube projects through the web-service client and turns each returned component
 * into a basic project record with its name, key, visibility, last analysis and mapped qualifier.
 * getSearchProjectRequest builds the request and copies only the options that hold a value. The
 * search then runs, and its results can be narrowed on the client by a last-analysis-after date.
 * Each manager keeps one client, either passed in or built from a URL and token, and any failure
 * in the search is rethrown as SonarQubeException.
 */
package es.lornelio.managers;

import es.lornelio.api.SearchProjectParams;
import es.lornelio.api.SearchSonarQubeBasicProjectResponse;
import es.lornelio.api.SonarQubeBasicProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.ParamsUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Projects;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.projects.SearchRequest;

public class SonarQubeAdminManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeAdminManager.class);

	private final WsClient wsClient;

	public SonarQubeAdminManager(WsClient wsClient) {
		this.wsClient = wsClient;
	}

	public SonarQubeAdminManager(String sonarQubeURL, String accessToken) {
		this.wsClient = WsClientFactories.getDefault()
				.newClient(HttpConnector.newBuilder().url(sonarQubeURL).token(accessToken).build());
	}

	/**
	 * Builds a throwaway manager around the given client and runs the search with it; the
	 * receiving instance and its own client are not used.
	 */
	protected SearchSonarQubeBasicProjectResponse searchSonarQubeBasicProjectByFilter(WsClient wsClient,
			SearchProjectParams params) throws SonarQubeException {
		return new SonarQubeAdminManager(wsClient).searchSonarQubeBasicProjectByFilter(params);
	}

	public SearchSonarQubeBasicProjectResponse searchSonarQubeBasicProjectByFilter(SearchProjectParams params)
			throws SonarQubeException {
		SearchSonarQubeBasicProjectResponse response;
		List<SonarQubeBasicProject> sonarQubeBasicProjectList;
		SearchRequest searchRequest;
		Projects.SearchWsResponse searchWsResponse;
		List<Projects.SearchWsResponse.Component> componentList;
		SonarQubeBasicProject sonarQubeBasicProject;
		String afterParamDateString;
		LocalDate afterParamLocalDate;
		LocalDate sonarQubeProjectLastAnalysisDate;
		// Set only inside the loop, so an empty page reports 0 even when the server's paging total
		// is larger.
		int total = 0;

		LOGGER.debug("Searching SonarQube Projects list by filter...");

		try {
			response = new SearchSonarQubeBasicProjectResponse();
			sonarQubeBasicProjectList = new ArrayList<>();

			LOGGER.debug("Creating request with parameters...");
			searchRequest = getSearchProjectRequest(params);

			LOGGER.debug("Calling API to obtain results...");
			searchWsResponse = wsClient.projects().search(searchRequest);

			LOGGER.debug("Results obtained...");

			Common.Paging resultPaging = searchWsResponse.getPaging();
			componentList = searchWsResponse.getComponentsList();
			// Read once here; when it holds a value, projects are filtered locally below instead
			// of by the server.
			afterParamDateString = params.getLastAnalysisAfter();

			LOGGER.debug("Processing all SonarQube Project in response...");
			for (Projects.SearchWsResponse.Component sonarQubeProject : componentList) {

				LOGGER.debug("Processing SonarQube project ({}) with key ({})", sonarQubeProject.getName(),
						sonarQubeProject.getKey());
				sonarQubeBasicProject = new SonarQubeBasicProject();
				sonarQubeBasicProject.setName(sonarQubeProject.getName());
				sonarQubeBasicProject.setVisibility(sonarQubeProject.getVisibility());
				sonarQubeBasicProject.setLastAnalysis(sonarQubeProject.getLastAnalysisDate());
				sonarQubeBasicProject.setKey(sonarQubeProject.getKey());
				sonarQubeBasicProject.setSonarQubeQualifier(
						ParamsUtils.getSonarQubeQualifierByResponseQualifier(sonarQubeProject.getQualifier()));

				if (ParamsUtils.hasValue(afterParamDateString)) {

					LOGGER.debug(
							"Last analysis after parameter detected, checking last analysis date from SonarQube Project...");
					// Only timestamps that contain a 'T' are checked, and the text before it is
					// parsed as an ISO local date. When the after filter is set, a project whose
					// last analysis value has no 'T' is left out.
					if (sonarQubeProject.getLastAnalysisDate().contains("T")) {

						sonarQubeProjectLastAnalysisDate = LocalDate.parse(sonarQubeProject.getLastAnalysisDate()
								.substring(0, sonarQubeProject.getLastAnalysisDate().indexOf("T")));

						LOGGER.debug("Last analysis date from SonarQube Project obtained ({})",
								sonarQubeProjectLastAnalysisDate);

						// Parsed again for every component. A value that is not in yyyy-MM-dd form
						// throws DateTimeParseException, which the catch below wraps.
						afterParamLocalDate = LocalDate.parse(afterParamDateString);

						LOGGER.debug("Last analysis date after param obtained ({})", afterParamLocalDate);

						LOGGER.debug("Comparing SonarQube Project ({}) with after param ({})",
								sonarQubeProjectLastAnalysisDate, afterParamLocalDate);

						// The comparison is strict, so a project analysed on the same day as the
						// parameter is excluded.
						if (sonarQubeProjectLastAnalysisDate.isAfter(afterParamLocalDate)) {

							LOGGER.debug(
									"The last analysis date of the SonarQube Project is after the after date parameter. Adding SonarQube Project to result...");
							sonarQubeBasicProjectList.add(sonarQubeBasicProject);
							// With the date filter, total counts only the projects kept from this
							// page, not the server's overall match count.
							total = sonarQubeBasicProjectList.size();
						}
					}

				} else {
					sonarQubeBasicProjectList.add(sonarQubeBasicProject);
					// Without the filter, total is the server's overall count from paging, which
					// can exceed the number of projects on this page.
					total = resultPaging.getTotal();
				}
			}

			LOGGER.debug("All SonarQube project response processes, projects found: {}", total);

			// Page index and size come from the server's paging even when the local date filter
			// shrank the list.
			response.setPage(resultPaging.getPageIndex());
			response.setPageSize(resultPaging.getPageSize());
			response.setTotal(total);
			response.setSonarQubeBasicProjectList(sonarQubeBasicProjectList);

			LOGGER.debug("Searching SonarQube Projects list by filter finish...");

			return response;
		} catch (Exception e) {
			LOGGER.error("An error occurred Searching SonarQube Projects list by filter.");
			throw new SonarQubeException(e);
		}
	}

	/**
	 * Copies only the populated search options into the request and leaves the rest off it.
	 */
	protected SearchRequest getSearchProjectRequest(SearchProjectParams searchProjectParams) {
		SearchRequest request = new SearchRequest();

		// ========================= query optional params =========================

		List<String> qualifier = searchProjectParams.getQualifier();

		// The qualifier list must not be null because isEmpty is called on it directly; an empty
		// list sends no qualifier filter.
		if (!qualifier.isEmpty()) {
			request.setQualifiers(qualifier);
		}

		String visibility = searchProjectParams.getVisibility();

		// The value 'all' means no visibility filter. Any other value, null included, is copied
		// onto the request.
		if (!"all".equals(visibility)) {
			request.setVisibility(visibility);
		}

		String onProvisionedOnly = searchProjectParams.getOnlyProvisioned();

		if (ParamsUtils.hasValue(onProvisionedOnly)) {
			request.setOnProvisionedOnly(onProvisionedOnly);
		}

		String analyzedBefore = searchProjectParams.getLastAnalysisBefore();

		if (ParamsUtils.hasValue(analyzedBefore)) {
			request.setAnalyzedBefore(analyzedBefore);
		}

		// Page number and page size are passed through unchanged as strings, and
		// ParamsUtils.hasValue decides whether each one is sent.
		String p = searchProjectParams.getPage();

		if (ParamsUtils.hasValue(p)) {
			request.setP(p);
		}

		String ps = searchProjectParams.getPageSize();

		if (ParamsUtils.hasValue(ps)) {
			request.setPs(ps);
		}
		
		// The free-text filter goes into the request's q option.
		String q = searchProjectParams.getFilter();

		if (ParamsUtils.hasValue(q)) {
			request.setQ(q);
		}
		
		return request;
	}
}
