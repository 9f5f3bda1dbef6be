/*
 * Lets a SonarQube measure computer be switched off by a plugin setting: `compute` reads the
 * enabled flag from the injected settings once, caches it for the instance's lifetime, and hands
 * the context to the subclass's `computeIfEnabled` only when that flag is true.
 */
package com.zalrolin.sonar.plugins.common;

import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.config.Settings;

public abstract class DisableableMeasureComputer implements MeasureComputer {
	private Boolean isEnabled = null;
	private final Settings settings;

	public DisableableMeasureComputer(final Settings settings) {
		this.settings = settings;
	}

	public final Settings getSettings() {
		return settings;
	}

	@Override
	public final void compute(final MeasureComputerContext context) {
		// The lookup runs under the instance lock, so concurrent first calls read the settings
		// once.
		synchronized (this) {
			if (isEnabled == null) {
				isEnabled = DisableablePlugin.isEnabled(getSettings());
			}
		}
		if (isEnabled) {
			computeIfEnabled(context);
		}
	}

	protected abstract void computeIfEnabled(MeasureComputerContext context);
}
