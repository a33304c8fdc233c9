/*
 * Turns the SAML settings into two lists, descriptions and friendly names, for validation. Each
 * method maps one field of every settings object, keeping the priority order that the settings
 * service returns.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.saml.service.SamlSettings;
import com.torneno.security.auth.saml.service.SamlSettingsService;

import java.util.List;

public class SamlValidationValuesListImpl implements SamlValidationValuesList {

  private final SamlSettingsService samlSettingsService;

  public SamlValidationValuesListImpl(SamlSettingsService samlSettingsService) {
    this.samlSettingsService = samlSettingsService;
  }

  @Override
  public List<String> getDescriptionList() {
    // Each call queries the service afresh. Stream.toList returns an unmodifiable list and keeps
    // null entries.
    return samlSettingsService
            .getPriorityOrderedSettings()
            .stream()
            .map(SamlSettings::getDescription)
            .toList();
  }

  @Override
  public List<String> getFriendlyNameList() {
    return samlSettingsService
            .getPriorityOrderedSettings()
            .stream()
            .map(SamlSettings::getFriendlyName)
            .toList();
  }
}
