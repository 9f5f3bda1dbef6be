/*
 * Builds SonarQube Ruby widget templates that render nothing when the plugin's enabled property is
 * false. `getTemplate` takes the subclass's markup from `getTemplateIfEnabled` and puts an ERB
 * header in front of it. The header reads the property for the current project, falls back to the
 * global value when that is blank, and returns an empty string when the value starts with "f" in
 * any case. Subclasses can load markup from the classpath, from an absolute path, or through the
 * base class's template-path lookup.
 */
package com.zalrolin.sonar.plugins.common;

import com.zalrolin.sonar.plugins.common.util.ResourceUtil;

import org.apache.commons.lang.StringUtils;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonar.api.web.AbstractRubyTemplate;
import org.sonar.api.web.RubyRailsWidget;

public abstract class DisableableRubyWidget extends AbstractRubyTemplate implements RubyRailsWidget {
	private static final Logger LOGGER = Loggers.get(DisableableRubyWidget.class);
	/**
	 * The ERB snippet keeps `{enabled_prop_key}` as a placeholder in two places, and
	 * `tplEnabledCheckHeader` fills both.
	 */
	private static final String TPL_ENABLED_CHECK_HEADER = //
			"" + //
					"<% \n" + //
					"_enabledStatus = '' \n" + //
					"if not (defined?(@project.key)).nil? \n" + //
					"_enabledStatus =  Property.value('{enabled_prop_key}', @project.id, '') \n" + //
					"end \n" + //
					"if (_enabledStatus.blank?) \n" + //
					"_enabledStatus = Property.value('{enabled_prop_key}') \n" + //
					"end \n" + //
					"if (_enabledStatus =~ /^f/i) \n" + //
					"return '' \n" + //
					"end \n" + //
					"%> \n" + //
					"";
	/**
	 * The placeholder is replaced once per instance, so every `getTemplate` call reuses the same
	 * header.
	 */
	private final String tplEnabledCheckHeader = TPL_ENABLED_CHECK_HEADER.replaceAll("\\{enabled_prop_key\\}",
			DisableablePlugin.getEnabledPropKey());

	protected final String loadTplClasspath(final String path) {
		return ResourceUtil.loadTextFromClasspathResource(path, getClass(), "utf-8");
	}

	protected final String loadTplFromAbsolutePath(final String path) {
		return ResourceUtil.loadTextFromAbsolutePath(path, "utf-8");
	}

	@Override
	public final String getTemplate() {
		String templateIfEnabled = getTemplateIfEnabled();
		// A null or blank template gets no header and is returned as it is.
		if (StringUtils.isNotBlank(templateIfEnabled)) {
			templateIfEnabled = tplEnabledCheckHeader.concat(templateIfEnabled);
		}
		LOGGER.trace(templateIfEnabled);
		return templateIfEnabled;
	}

	/**
	 * Returns the template resolved by the superclass from `getTemplatePath`, without the
	 * enabled-check header.
	 */
	protected final String getContentFromTemplatePath() {
		return super.getTemplate();
	}

	protected abstract String getTemplateIfEnabled();
}
