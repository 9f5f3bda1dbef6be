/*
 * Serves a Ruby Rails web service that reports the plugin's enabled status. On the first
 * `getTemplate` call it loads a controller template from the classpath and substitutes the plugin
 * key and the enabled property key into it, then caches the result. `getId` names the service
 * after the plugin key. The path-based template lookup is disabled.
 */
package com.zalrolin.sonar.plugins.common;

import com.zalrolin.sonar.plugins.common.ctx.PluginContext;
import com.zalrolin.sonar.plugins.common.util.ResourceUtil;

import org.apache.commons.lang.StringUtils;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonar.api.web.AbstractRubyTemplate;
import org.sonar.api.web.RubyRailsWebservice;

public class EnabledStatusWebService extends AbstractRubyTemplate implements RubyRailsWebservice {
	private static final Logger LOGGER = Loggers.get(EnabledStatusWebService.class);
	private static final String WS_SUFFIX = "EnabledStatus";
	private String tpl;

	@Override
	protected final String getTemplatePath() {
		// `getTemplate` is overridden and never consults a template path, so this lookup has no
		// use.
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized String getTemplate() {
		if (tpl == null) {
			tpl = ResourceUtil.loadTextFromClasspathResource(
					"/com/zalrolin/sonar/plugins/common/EnabledStatusController.rb.tpl");
			String pluginKey = PluginContext.get().getPluginKey();

			// The `{pluginId}` substitution has to run first, because the next step matches names
			// built from that placeholder.
			tpl = tpl.replaceAll("\\{pluginId\\}", pluginKey);
			// Capitalises class-style names. For example, with plugin key "report",
			// "reportEnabledStatus" becomes "ReportEnabledStatus".
			tpl = tpl.replaceAll(pluginKey + WS_SUFFIX, StringUtils.capitalize(pluginKey) + WS_SUFFIX);
			tpl = tpl.replaceAll("\\{enabled_prop_key\\}", DisableablePlugin.getEnabledPropKey());
			LOGGER.debug("Rendered service: \n{}", tpl);
		}
		return tpl;
	}

	public final String getId() {
		String pluginKey = PluginContext.get().getPluginKey();
		// Returns the uncapitalised form, e.g. "reportEnabledStatus", unlike the capitalised name
		// in the template.
		return pluginKey + WS_SUFFIX;
	}
}
