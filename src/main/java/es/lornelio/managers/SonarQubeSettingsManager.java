package es.lornelio.managers;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.ParamsUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Settings;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.settings.SetRequest;
import org.sonarqube.ws.client.settings.ValuesRequest;

/**
 * Basic settings manager provides all setting methods to manage settings in
 * SonarQube instance, such as set configuration to instance or multiple setting
 * values to retrieve. It's basic methods to call settings API
 */
public class SonarQubeSettingsManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeSettingsManager.class);

	/**
	 * Private variables
	 */
	private final WsClient wsClient;

	/**
	 * Constructor for initialize sonarqube settings manager
	 * 
	 * @param wsClient SonarQube ws client used to communicate with SonarQube
	 */
	public SonarQubeSettingsManager(WsClient wsClient) {
		this.wsClient = wsClient;
	}

	/**
	 * Constructor for initialize sonar qube settings manager
	 * 
	 * @param sonarQubeUrl  Sonar instance url
	 * @param sonarQubeToken Sonar authentication token
	 */
	public SonarQubeSettingsManager(String sonarQubeUrl, String sonarQubeToken) {
		wsClient = WsClientFactories.getDefault().newClient(HttpConnector.newBuilder().url(sonarQubeUrl).token(sonarQubeToken).build());
	}

	/**
	 * Get specific SonarQube setting value for specific component and qualifier
	 * 
	 * @param prjKey    Project key
	 * @param property  Property name
	 * @param qualifier SonarQube qualifier
	 * @return Property value
	 */
	public String get(String prjKey, String property, SonarQubeQualifier qualifier) {

		LOGGER.debug("Retrieving setting ({}) for project key: ({}) and qualifier ({})", property, prjKey, qualifier);
		// An empty string is returned when the setting is missing from the response, so callers
		// cannot tell an unset property from one set to an empty value.
		String value = "";

		final ValuesRequest request = new ValuesRequest();

		// Only the PROJECT qualifier scopes the request to prjKey; any other qualifier, including
		// null, reads the value at instance level and ignores prjKey.
		if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
			request.setComponent(prjKey);
		}

		request.setKeys(Collections.singletonList(property));
		final Settings.ValuesWsResponse response = wsClient.settings().values(request);

		if (response.getSettingsCount() > 0) {
			for (final Settings.Setting setting : response.getSettingsList()) {
				// The first setting whose key matches is taken and the loop stops, so a later
				// duplicate key in the response is ignored.
				if (setting.getKey().equals(property)) {
					// getValue reads only the single value field; a multi-valued or field-valued
					// setting yields what getValue reports for it, not the joined list that
					// getAllSettingValues builds.
					value = setting.getValue();
					break;
				}
			}
		}

		LOGGER.debug("Done! Setting value retrieved!");
		return value;
	}

	/**
	 * Get specific SonarQube setting value for specific component
	 * 
	 * @param prjKey   Project key
	 * @param property Property name
	 * @return Property value
	 */
	public String get(String prjKey, String property) {
		return this.get(prjKey, property, SonarQubeQualifier.PROJECT);
	}

	/**
	 * Get specific SonarQube global setting value
	 * 
	 * @param property Property name
	 * @return Property value
	 */
	public String get(String property) {

		LOGGER.debug("Retrieving setting {} from SonarQube server...", property);
		String value = "";

		final ValuesRequest request = new ValuesRequest();
		request.setKeys(Collections.singletonList(property));
		final Settings.ValuesWsResponse response = wsClient.settings().values(request);

		if (response.getSettingsCount() > 0) {
			// Unlike the project overload there is no break here, so if the key occurs more than
			// once the last match wins.
			for (final Settings.Setting setting : response.getSettingsList()) {
				if (setting.getKey().equals(property)) {
					value = setting.getValue();
				}
			}
		}

		LOGGER.debug("Done! Setting value retrieved!");
		return value;
	}

	/**
	 * Get all SonarQube global settings (the ones not associated to a component
	 * like projects) with values, could be single values or multi values received
	 * comma separated
	 * 
	 * @return Map with all instance settings (non component associated) and values
	 * @throws SonarQubeException Error occurred retrieving instance settings
	 */
	public Map<String, String> getAllSettingValues() throws SonarQubeException {

		final Map<String, String> result = new HashMap<>();

		try {
			LOGGER.debug("Getting all setting values for instance...");
			// A request with no keys and no component asks for every setting at instance level, so
			// component-level values are not part of this map.
			final List<Settings.Setting> settings = wsClient.settings().values(new ValuesRequest()).getSettingsList();
			LOGGER.debug("All settings retrieved. {} settings found", settings.size());

			// A setting that has neither a single value nor a values list (for example one holding
			// field values) is skipped and does not appear in the map.
			settings.forEach(param -> {

				// Extract setting value
				if (param.getValueOneOfCase() == Settings.Setting.ValueOneOfCase.VALUE) {

					// Setting has single value, add to map
					LOGGER.debug("Setting ({}) has single value, adding to result map...", param.getKey());
					result.put(param.getKey(), param.getValue());

				} else if (param.hasValues()) {

					// Setting has multiple value, add a comma separator
					LOGGER.debug("Setting ({}) has multiple value, adding to result map...", param.getKey());
					// Values are joined with a bare comma, so ["a","b"] becomes "a,b"; a value
					// that itself contains a comma cannot be split back apart.
					final String values = String.join(",", param.getValues().getValuesList());
					result.put(param.getKey(), values);
				}
			});

			LOGGER.debug("Settings values retrieved successfully. Return settings with values map...");
			return result;

		} catch (Exception e) {
			// Any failure, including one raised while building the map, is wrapped so callers only
			// need to handle SonarQubeException.
			throw new SonarQubeException("An error occurred retrieving instance settings.", e);
		}
	}

	/**
	 * Set the value for the specific property
	 * 
	 * @param property   Property to change
	 * @param value      Property value changed
	 * @throws SonarQubeException Error occurred changing property value for
	 *                              instance
	 */
	public void setPropertyValue(String property, String value) throws SonarQubeException {
		// A null component key makes the overload below set the value at instance level.
		this.setPropertyValue(property, value, null);
	}

	/**
	 * Set the value for the specific property, and if component key has value add
	 * it to parameter to change property value for specific component (let say
	 * project property)
	 * 
	 * @param property     Property to change
	 * @param value        Property value changed
	 * @param componentKey Component key to change value
	 * @throws SonarQubeException Error occurred changing property value for
	 *                              instance
	 */
	public void setPropertyValue(String property, String value, String componentKey) throws SonarQubeException {
		try {

			LOGGER.debug("Setting property ({}) with value ({}) invoked..", property, value);

			final SetRequest request = new SetRequest();
			request.setKey(property);
			request.setValue(value);

			// When componentKey has no value, the property is set for the whole instance instead
			// of a single component.
			if (ParamsUtils.hasValue(componentKey)) {
				LOGGER.debug("Component ({}) detected, we use to set parameter for specific component", componentKey);
				request.setComponent(componentKey);
			}

			// Only the single value field is set on this request; multi-value and field-value
			// properties go through their own methods.
			wsClient.settings().set(request);

			LOGGER.debug("Property ({}) with value ({}) , setting successfully!", property, value);

		} catch (Exception e) {
			throw new SonarQubeException(
					String.format("An error occurred setting property (%s) with value (%s).", property, value), e);
		}
	}

	/**
	 * Set the value for multivalue property
	 *
	 * @param property   Property to change
	 * @param values     Property values changed
	 * @throws SonarQubeException Error occurred changing property value for
	 *                              instance
	 */
	public void setPropertyWithMultiValue(String property, List<String> values) throws SonarQubeException {
		// A null component key makes the overload below set the values at instance level.
		this.setPropertyWithMultiValue(property, values, null);
	}

	/**
	 * Set the value for the specific property, and if component key has value add
	 * it to parameter to change property value for specific component (let say
	 * project property)
	 *
	 * @param property     Property to change
	 * @param values       List of values for property
	 * @param componentKey Component key to change value
	 * @throws SonarQubeException Error occurred changing property value for
	 *                              instance
	 */
	public void setPropertyWithMultiValue(String property, List<String> values, String componentKey) throws SonarQubeException {
		try {

			LOGGER.debug("Setting property ({}) with multi value ({}) invoked..", property, values);

			final SetRequest request = new SetRequest();
			request.setKey(property);
			request.setValues(values);

			if (ParamsUtils.hasValue(componentKey)) {
				LOGGER.debug("Component ({}) detected, we use to set parameter with multi value for specific component", componentKey);
				request.setComponent(componentKey);
			}

			wsClient.settings().set(request);

			LOGGER.debug("Property ({}) with multi value ({}) , setting successfully!", property, values);

		} catch (Exception e) {
			// values.toString() runs inside the catch, so a null list here raises a
			// NullPointerException in place of the SonarQubeException.
			throw new SonarQubeException(
					String.format("An error occurred setting property (%s) with multi value (%s).", property, values.toString()), e);
		}
	}

	/**
	 * Set the value for specific setting with field value property.
	 * 
	 * @param property Property to change
	 * @param fields Key values fields changed for property
	 * @throws SonarQubeException Error occurred changing property value
	 */
	public void setPropertyWithFieldsValue(String property, List<String> fields) throws SonarQubeException {
		// A null component key makes the overload below set the fields at instance level.
		this.setPropertyWithFieldsValue(property, fields, null);
	}

	/**
	 * Set the value for specific setting with field value property.
	 * 
	 * @param property     Property to change
	 * @param fields Key values fields changed for property
	 * @param componentKey Component key to change value
	 * @throws SonarQubeException Error occurred changing property value
	 */
	public void setPropertyWithFieldsValue(String property, List<String> fields, String componentKey) throws SonarQubeException {
		try {

			LOGGER.debug("Setting property ({}) with field values ({}) invoked..", property, fields);

			final SetRequest request = new SetRequest();
			request.setKey(property);
			request.setFieldValues(fields);

			if (ParamsUtils.hasValue(componentKey)) {
				LOGGER.debug("Component ({}) detected, we use to set parameter with field values for specific component", componentKey);
				request.setComponent(componentKey);
			}

			wsClient.settings().set(request);

			LOGGER.debug("Property ({}) with field values ({}) , setting successfully!", property, fields);

		} catch (Exception e) {
			// fields.toString() runs inside the catch, so a null list raises a
			// NullPointerException in place of the SonarQubeException.
			throw new SonarQubeException(
					String.format("An error occurred setting property (%s) with field values (%s).", property, fields.toString()), e);
		}
	}
}
