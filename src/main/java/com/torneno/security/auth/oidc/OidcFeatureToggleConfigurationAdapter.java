/*
 * Exposes the suite FeatureToggleConfiguration through the OidcFeatureToggleConfiguration
 * interface, returning the wrapped configuration's engineering-features toggle as its only check.
 */
package com.torneno.security.auth.oidc;

import com.torneno.suite.cfg.FeatureToggleConfiguration;

public class OidcFeatureToggleConfigurationAdapter implements OidcFeatureToggleConfiguration {

  private final FeatureToggleConfiguration featureToggleConfiguration;

  public OidcFeatureToggleConfigurationAdapter(FeatureToggleConfiguration featureToggleConfiguration) {
    this.featureToggleConfiguration = featureToggleConfiguration;
  }

  public boolean isAppianEngineeringFeatureEnabled() {
    return featureToggleConfiguration.enableAppianEngineeringFeatures();
  }

}
