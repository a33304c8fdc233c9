package com.torneno.features.internal;

/**
 * Declares a feature toggle and whether it is on by default. Declared as a Spring bean, it is seen
 * by {@link com.torneno.features.FeatureToggleClient}; a setting of the same name in
 * {@code conf.features} overrides the default.
 */
public class FeatureToggleDefinition {
  private final String name;
  private final boolean defaultEnabled;

  public FeatureToggleDefinition(String name, boolean defaultEnabled) {
    this.name = name;
    this.defaultEnabled = defaultEnabled;
  }

  public String getName() {
    return name;
  }

  public boolean isDefaultEnabled() {
    return defaultEnabled;
  }

  @Override
  public String toString() {
    return "FeatureToggleDefinition[" + name + "=" + defaultEnabled + "]";
  }
}
