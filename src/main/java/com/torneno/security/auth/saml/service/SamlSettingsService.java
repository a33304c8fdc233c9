package com.torneno.security.auth.saml.service;

import com.torneno.security.auth.saml.selfselection.SelfSelectionPageLink;
import com.torneno.suite.cfg.SamlConfiguration;

import java.util.List;

/**
 * The SAML identity providers in priority order. The SAML settings hold one provider: it is listed
 * while SAML is on, named by its entity id and described by its sign-in link label (else its id).
 */
public class SamlSettingsService {
  private final SamlConfiguration samlConfig;

  public SamlSettingsService(SamlConfiguration samlConfig) {
    this.samlConfig = samlConfig;
  }

  public List<SamlSettings> getPriorityOrderedSettings() {
    String entityId = samlConfig.getIdpEntityId();
    if (!samlConfig.isEnabled() || entityId.isEmpty()) {
      return List.of();
    }
    String description = samlConfig.getSelfSelectionPageLinks().stream()
        .filter(link -> entityId.equals(link.getIdpEntityId()) && !link.getLabel().isEmpty())
        .map(SelfSelectionPageLink::getLabel).findFirst().orElse(entityId);
    return List.of(new SamlSettings(entityId, description));
  }
}
