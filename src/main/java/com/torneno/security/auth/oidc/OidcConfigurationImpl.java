/*
 * Reads the two OIDC on/off flags, preferring values saved through the admin store over the
 * defaults in the conf.oidc namespace. Writes go only to the admin store, and clearAll sets both
 * flags to null so the defaults apply again. The group uuids come from the stored provider
 * settings.
 */
package com.torneno.security.auth.oidc;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.security.auth.AuthConfiguration;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.suite.cfg.adminconsole.AdministeredConfiguration;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Whether sign-in through OIDC is on (namespace {@code conf.oidc}): values saved through the admin
 * side take precedence over the shipped defaults. The groups it names are the authentication
 * groups of the stored OIDC providers.
 */
public class OidcConfigurationImpl extends AbstractConfiguration implements OidcConfiguration, AuthConfiguration {
  public static final String NAMESPACE = "conf.oidc";
  static final String ENABLED = "enabled";
  static final String ENABLED_FOR_HTTP_CONNECTED_SYSTEMS = "enabledForHttpConnectedSystems";

  private final AdministeredConfiguration administeredConfiguration;
  private final OidcSettingsService oidcSettingsService;

  public OidcConfigurationImpl(AdministeredConfiguration administeredConfiguration,
      OidcSettingsService oidcSettingsService) {
    super(NAMESPACE, true);
    this.administeredConfiguration = administeredConfiguration;
    this.oidcSettingsService = oidcSettingsService;
  }

  private boolean getFlag(String key) {
    Object value = administeredConfiguration.getValue(key);
    // Any saved value is parsed as text: "TRUE " gives true after trimming, while "yes" or "1"
    // give false. With nothing saved, the namespace default is used, falling back to false.
    return value != null ? Boolean.parseBoolean(String.valueOf(value).trim()) : getBoolean(key, false);
  }

  @Override
  public boolean isEnabled() {
    return getFlag(ENABLED);
  }

  @Override
  public boolean isEnabledForHttpConnectedSystems() {
    return getFlag(ENABLED_FOR_HTTP_CONNECTED_SYSTEMS);
  }

  @Override
  public void clearAll() {
    // A null value makes getFlag fall back to the shipped defaults.
    administeredConfiguration.setValue(ENABLED, null);
    administeredConfiguration.setValue(ENABLED_FOR_HTTP_CONNECTED_SYSTEMS, null);
  }

  @Override
  public void enable(boolean enabled) {
    administeredConfiguration.setValue(ENABLED, Boolean.toString(enabled));
  }

  @Override
  public void setEnableHttpConnectedSystems(boolean enabledForHttpConnectedSystems) {
    administeredConfiguration.setValue(ENABLED_FOR_HTTP_CONNECTED_SYSTEMS, Boolean.toString(enabledForHttpConnectedSystems));
  }

  @Override
  public Set<String> getAllGroupUuids() {
    // Providers without a group are skipped, and a group shared by several providers appears once
    // in the set.
    return oidcSettingsService.getAllOidcSettings().stream()
        .map(OidcSettings::getAuthenticationGroupUuid)
        .filter(StringUtils::isNotEmpty)
        .collect(Collectors.toSet());
  }
}
