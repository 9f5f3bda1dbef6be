package es.lornelio.managers;

import es.lornelio.api.SonarQubeCustomRequestParam;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.ParamsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.components.ShowRequest;
import org.sonarqube.ws.client.projecttags.SearchRequest;
import org.sonarqube.ws.client.projecttags.SetRequest;

/**
 * Sonarqube Tag manager
 */
public class SonarQubeTagManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeTagManager.class);

	private final WsClient wsClient;

	/**
	 * Constructor for initialize sonarqube tag manager
	 * 
	 * @param wsClient	SonarQube ws client
	 */
	public SonarQubeTagManager(WsClient wsClient) {
		this.wsClient = wsClient;
	}

	/**
	 * Constructor for initialize sonar qube tag manager
	 * 
	 * @param sonarQubeUrl  Sonar instance url
	 * @param sonarQubeToken Sonar authentication token
	 */
	public SonarQubeTagManager(String sonarQubeUrl, String sonarQubeToken) {
		wsClient = WsClientFactories.getDefault().newClient(HttpConnector.newBuilder().url(sonarQubeUrl).token(sonarQubeToken).build());
	}

	/**
	 * Get all tags on the instance
	 * 
	 * @return List of tags
	 * @throws SonarQubeException Error occurred getting tags on instance
	 */
	public List<String> getAllTags() throws SonarQubeException {
		try {

			final SearchRequest request = new SearchRequest();
			// The page size is fixed at 100 and only that single page is read, so at most 100 tags
			// are returned.
			request.setPs("100");

			// The copy gives callers a mutable list they can change without touching the response
			// object.
			return new ArrayList<>(wsClient.projectTags().search(request).getTagsList());

		} catch (Exception e) {
			LOGGER.error("An error occurred getting all tags...");
			throw new SonarQubeException(e);
		}
	}

	/**
	 * Add tag to specific project
	 * 
	 * @param prjKey    Project key
	 * @param tagToAdd Tag to add to project
	 * @throws SonarQubeException Error occurred adding tag to a project
	 */
	public void addTagToProject(String prjKey, List<String> tagToAdd) throws SonarQubeException {
		this.addTagsToProjects(Collections.singletonList(prjKey), tagToAdd);
	}

	/**
	 * Add tag to projects
	 * 
	 * @param projectKeyList	List of project keys
	 * @param tagsToAdd			Tag to add to project
	 * @throws SonarQubeException Error occurred adding tag to a project
	 */
	public void addTagsToProjects(List<String> projectKeyList, List<String> tagsToAdd) throws SonarQubeException {
		for (final String prjKey : projectKeyList) {
			LOGGER.debug("Adding tags {} to project ({})", tagsToAdd, prjKey);
			// The new tags go first and the existing ones are appended, so the set call keeps
			// current tags; no duplicate removal is done here.
			final List<String> updatedTags = new ArrayList<>(tagsToAdd);

			try {

				LOGGER.debug("Getting project tags to update...");
				// getComponentsTags leaves a key out when its lookup fails. Then the set call is
				// not made, so the project's current tags are not replaced with only the new ones.
				List<String> currentTags = this.getComponentsTags(Collections.singletonList(prjKey), null, null).get(prjKey);
				if (currentTags == null) {
					throw new SonarQubeException(String.format("Unable to get the current tags of project (%s)", prjKey));
				}
				updatedTags.addAll(currentTags);

				final SetRequest request = new SetRequest();
				request.setProject(prjKey);
				request.setTags(updatedTags);
				LOGGER.debug("Updating tags to project ({})...", prjKey);
				wsClient.projectTags().set(request);

				LOGGER.debug("Project ({}) tags updated successfully", prjKey);
			} catch (Exception e) {
				LOGGER.error("Error adding tags {} to project ({})", updatedTags, prjKey);
				// The first failing project stops the loop, so earlier projects keep their updated
				// tags and later ones are left untouched.
				throw new SonarQubeException(e);
			}
		}
	}

	/**
	 * Add tag to specific application
	 * 
	 * @param appKey    Application key
	 * @param tagToAdd Tag to add to application
	 * @throws SonarQubeException Error occurred adding tag to an application
	 */
	public void addTagToApp(String appKey, List<String> tagToAdd) throws SonarQubeException {
		this.addTagsToApps(Collections.singletonList(appKey), tagToAdd);
	}

	/**
	 * Add tag to applications
	 * 
	 * @param appKeys			List of application keys
	 * @param tagsToAdd			Tag to add to application
	 * @throws SonarQubeException Error occurred adding tag to an application
	 */
	public void addTagsToApps(List<String> appKeys, List<String> tagsToAdd) throws SonarQubeException {
		for (final String appKey : appKeys) {
			LOGGER.debug("Adding tags {} to application ({})", tagsToAdd, appKey);
			final List<String> updatedTags = new ArrayList<>(tagsToAdd);

			try {

				LOGGER.debug("Getting application tags to update...");
				// As for projects, a failed lookup stops the update of this application.
				List<String> currentTags = this.getComponentsTags(Collections.singletonList(appKey), null, null).get(appKey);
				if (currentTags == null) {
					throw new SonarQubeException(String.format("Unable to get the current tags of application (%s)", appKey));
				}
				updatedTags.addAll(currentTags);

				// Tags on applications are set through a custom POST to applications/set_tags,
				// which takes the tags as one comma-joined string parameter.
				SonarQubeCustomRequestManager customManager = SonarQubeManagerFactory.createSonarQubeCustomRequestManager(wsClient);

				SonarQubeCustomRequestParam keyParam = new SonarQubeCustomRequestParam();
				keyParam.setParamKey("application");
				keyParam.setParamValue(appKey);

				SonarQubeCustomRequestParam tagParam = new SonarQubeCustomRequestParam();
				tagParam.setParamKey("tags");
				// For example new tags ["x"] and existing ["a","b"] produce "x,a,b".
				tagParam.setParamValue(String.join(",", updatedTags));

				List<SonarQubeCustomRequestParam> params = new ArrayList<>();
				params.add(keyParam);
				params.add(tagParam);

				LOGGER.debug("Updating tags to application ({})...", appKey);
				customManager.callCustomPostMethodWithStringResponse("applications", "set_tags", params);

				LOGGER.debug("Application ({}) tags updated successfully", appKey);
			} catch (Exception e) {
				LOGGER.error("Error adding tags {} to application ({})", updatedTags, appKey);
				// The first failing application stops the loop; applications already handled keep
				// their new tags.
				throw new SonarQubeException(e);
			}
		}
	}

	/**
	 * Get tags for a component like project, application, etc.
	 * 
	 * @param componentKey Component key like project key, application key, etc.
	 * @return List of tags found in component
	 */
	public List<String> getComponentTags(String componentKey) {
		// A key missing from the map because its lookup failed yields an empty list, the same as a
		// component with no tags.
		return this.getComponentsTags(Collections.singletonList(componentKey), null, null).getOrDefault(componentKey, new ArrayList<>());
	}
	
	/**
	 * Get tags for a component from a branch like project, etc.
	 *
	 * @param componentKey Component key like project key, etc.
	 * @param branch branch name where we detect
	 * @return List of tags found in component
	 */
	public List<String> getComponentTagsFromBranch(String componentKey, String branch) {
		return this.getComponentsTags(Collections.singletonList(componentKey), branch, null).getOrDefault(componentKey, new ArrayList<>());
	}

	/**
	 * Get tags for a component from a pull request like project, etc.
	 *
	 * @param componentKey Component key like project key, etc.
	 * @param pullRequest pull request where we detect
	 * @return List of tags found in component
	 */
	public List<String> getComponentTagsFromPullRequest(String componentKey, String pullRequest) {
		return this.getComponentsTags(Collections.singletonList(componentKey), null, pullRequest).getOrDefault(componentKey, new ArrayList<>());
	}
	
	/**
	 * Get components tags giving list of components keys and branch or pull request if needed. It created
	 * a map with results indicating component key as key and list of tags associated.
	 * 
	 * @param componentKeys	List of component keys
	 * @param branch branch value 
	 * @param pullRequest pull request value to get tags (disabled when branch has value)
	 * @return Map with components keys as key and list of tags associated
	 */
	public Map<String, List<String>> getComponentsTags(List<String> componentKeys, String branch, String pullRequest) {
		
		Map<String, List<String>> result = new HashMap<>();
		componentKeys.forEach(componentKey -> {
			
			try {
				List<String> componentTags = new ArrayList<>();
				LOGGER.debug("Getting component ({}) tags...", componentKey);
				
				ShowRequest request = new ShowRequest();
				request.setComponent(componentKey);

				// When both branch and pullRequest are given, branch wins and the pull request is
				// ignored.
				if (ParamsUtils.hasValue(branch)) {
					request.setBranch(branch);
				} else if (ParamsUtils.hasValue(pullRequest)) {
					request.setPullRequest(pullRequest);
				}

				Components.ShowWsResponse response = wsClient.components().show(request);

				// Tags are added only when the response carries a non-empty tag list; otherwise
				// the key maps to an empty list.
				if (response != null && response.getComponent().hasTags() && !response.getComponent().getTags().getTagsList().isEmpty()) {
					componentTags.addAll(response.getComponent().getTags().getTagsList());
					LOGGER.debug("Component has tags {}. Adding result list...", componentTags);
				}
				result.put(componentKey, componentTags);
			} catch (Exception e) {
				// Errors are logged and swallowed per component, so a failed key is left out of
				// the map and the remaining keys are still processed.
				LOGGER.error("An error occurred getting tags for component ({}), reason -> {}", componentKey, e.getMessage());
				LOGGER.debug("An error occurred getting tags for component ({})", componentKey, e);
			}
		});

		return result;
	}
}
