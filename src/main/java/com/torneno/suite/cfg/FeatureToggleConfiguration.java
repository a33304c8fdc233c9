package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

/**
 * Feature switches (namespace {@code conf.features}). Besides the named getters, a key equal to a
 * feature toggle's name ({@code ae.iam....=true|false}) overrides that toggle's default; see
 * {@link com.torneno.features.FeatureToggleClient}.
 */
public class FeatureToggleConfiguration extends AbstractConfiguration {
  public static final String NAMESPACE = "conf.features";

  public static final String ACTIVE_USERS_TRACKING = "activeUsersTracking.enabled";
  public static final String ENGINEERING_FEATURES = "engineeringFeatures.enabled";

  public FeatureToggleConfiguration() {
    super(NAMESPACE, true);
  }

  /** Whether user activity (active sessions) is recorded. */
  public boolean isActiveUsersTrackingEnabled() {
    return getBoolean(ACTIVE_USERS_TRACKING, true);
  }

  /** Whether the features meant only for the product's engineers (test helpers) are on. */
  public boolean enableAppianEngineeringFeatures() {
    return getBoolean(ENGINEERING_FEATURES, false);
  }

  /** The override of a toggle, or null when the settings do not name it. */
  public Boolean getToggleOverride(String toggleName) {
    String value = getString(toggleName, null);
    if (value == null || value.isEmpty()) {
      return null;
    }
    return Boolean.valueOf(getBoolean(toggleName, false));
  }
}
