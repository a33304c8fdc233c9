package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.util.Collection;
import java.util.function.Supplier;

/**
 * Answers whether a feature toggle is on. A setting named like the toggle in {@code conf.features}
 * ({@code <toggle>=true|false}) wins; otherwise the default of the toggle's
 * {@link FeatureToggleDefinition} applies; a toggle nobody defines is off.
 */
public class FeatureToggleClient {
  private final Supplier<? extends Collection<FeatureToggleDefinition>> definitions;
  private final Supplier<FeatureToggleConfiguration> settings;

  /**
   * @param definitions gives the known definitions (e.g. every {@link FeatureToggleDefinition}
   *                    bean of the context); asked on each call, so definitions added later count
   */
  public FeatureToggleClient(Supplier<? extends Collection<FeatureToggleDefinition>> definitions,
      Supplier<FeatureToggleConfiguration> settings) {
    this.definitions = definitions;
    this.settings = settings;
  }

  /** With the settings of {@link ConfigurationFactory}. */
  public FeatureToggleClient(Supplier<? extends Collection<FeatureToggleDefinition>> definitions) {
    this(definitions, () -> ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class));
  }

  public boolean isFeatureEnabled(String toggleName) {
    Boolean override = settings.get().getToggleOverride(toggleName);
    if (override != null) {
      return override;
    }
    for (FeatureToggleDefinition definition : definitions.get()) {
      if (definition.getName().equals(toggleName)) {
        return definition.isDefaultEnabled();
      }
    }
    return false;
  }
}
