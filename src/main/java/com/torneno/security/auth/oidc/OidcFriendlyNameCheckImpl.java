/*
 * Reports whether a sign-in name refers to a configured OIDC provider. It returns false whenever
 * OIDC is disabled. Otherwise it looks the friendly name up in stored settings when multiple
 * providers are toggled on, or requires an exact, case-sensitive "oidc" when they are not, so a
 * null name gives false in that case.
 */
package com.torneno.security.auth.oidc;

import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;

public class OidcFriendlyNameCheckImpl implements OidcFriendlyNameCheck {

  private final OidcConfiguration oidcConfiguration;
  private final OidcSettingsService oidcSettingsService;
  private final FeatureToggleClient featureToggleClient;

  public OidcFriendlyNameCheckImpl(
      final OidcConfiguration oidcConfiguration,
      final OidcSettingsService oidcSettingsService,
      final FeatureToggleClient featureToggleClient) {
    this.oidcConfiguration = oidcConfiguration;
    this.oidcSettingsService = oidcSettingsService;
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public boolean isOidcSettingsPresent(String oidcFriendlyName) {
    if (!oidcConfiguration.isEnabled()) {
      return false;
    }
    if (featureToggleClient.isFeatureEnabled("ae.pev.multiple-oidc-providers")) {
      return oidcSettingsService.getOidcSettingsByFriendlyName(oidcFriendlyName).isPresent();
    }
    return "oidc".equals(oidcFriendlyName);
  }
}
