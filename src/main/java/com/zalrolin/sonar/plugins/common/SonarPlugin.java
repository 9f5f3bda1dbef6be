/*
 * Fixes how a SonarQube plugin exposes its extensions: subclasses supply
 * `getSonarPluginExtensions`, and the final `getExtensions` returns those items in a new
 * `ArrayList`.
 */
package com.zalrolin.sonar.plugins.common;

import java.util.ArrayList;
import java.util.List;

public abstract class SonarPlugin extends org.sonar.api.SonarPlugin {
	public abstract List getSonarPluginExtensions();

	@Override
	public final List getExtensions() {
		List list = new ArrayList();
		list.addAll(getSonarPluginExtensions());
		return list;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
