/*
 * Checks a list of OIDC settings against one another and against the SAML provider listed by
 * SamlSettingsService. validate runs the same check twice, once on friendly names and once on
 * descriptions. Each pass seeds a set with the SAML values, then adds the OIDC values one at a
 * time and fails at the first one that is already present.
 */
package com.torneno.security.auth.sso.validation.oidc.service;

import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.saml.service.SamlSettings;
import com.torneno.security.auth.saml.service.SamlSettingsService;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * Checks that no two identity providers (the given OIDC ones and the SAML ones) share a friendly
 * name or a description, ignoring case.
 */
public class OidcUniquenessValidatorService {
  private final SamlSettingsService samlSettingsService;

  public OidcUniquenessValidatorService(SamlSettingsService samlSettingsService) {
    this.samlSettingsService = samlSettingsService;
  }

  /** Throws IllegalArgumentException naming the first value used twice. */
  public void validate(List<OidcSettings> oidcSettingsList) {
    // Fetched once and used by both passes; the list is empty when SAML is off, which leaves only
    // clashes between OIDC providers.
    List<SamlSettings> samlSettings = samlSettingsService.getPriorityOrderedSettings();
    check("friendly name", oidcSettingsList, OidcSettings::getFriendlyName, samlSettings, SamlSettings::getFriendlyName);
    check("description", oidcSettingsList, OidcSettings::getDescription, samlSettings, SamlSettings::getDescription);
  }

  private static void check(String what, List<OidcSettings> oidcSettingsList, Function<OidcSettings, String> oidcValue,
      List<SamlSettings> samlSettings, Function<SamlSettings, String> samlValue) {
    Set<String> seen = new HashSet<>();
    // SAML values are added without a duplicate check, so two SAML entries never fail against each
    // other. OIDC values that are null or empty are skipped below, so they never clash, not even
    // with each other.
    samlSettings.forEach(s -> seen.add(key(samlValue.apply(s))));
    for (OidcSettings settings : oidcSettingsList) {
      String value = oidcValue.apply(settings);
      // Keys are lowercased, so a SAML name "Corp-IdP" and an OIDC name "corp-idp" both map to
      // "corp-idp" and the add fails.
      if (value != null && !value.isEmpty() && !seen.add(key(value))) {
        throw new IllegalArgumentException("The " + what + " '" + value + "' is used by more than one identity provider");
      }
    }
  }

  /**
   * Locale.ROOT keeps the lowercasing the same whatever the server's default locale is.
   */
  private static String key(String value) {
    return value == null ? "" : value.toLowerCase(Locale.ROOT);
  }
}
