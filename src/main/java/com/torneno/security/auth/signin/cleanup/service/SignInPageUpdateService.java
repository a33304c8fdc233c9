package com.torneno.security.auth.signin.cleanup.service;

import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.security.auth.saml.selfselection.SelfSelectionPageLink;
import com.torneno.suite.cfg.SamlConfiguration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the sign-in page to providers that exist: after the OIDC providers changed, a default
 * provider or a self-selection link naming a provider that is gone is removed.
 */
public class SignInPageUpdateService {
  private final SamlConfiguration samlConfig;
  private final OidcSettingsService oidcSettingsService;

  public SignInPageUpdateService(SamlConfiguration samlConfig, OidcSettingsService oidcSettingsService) {
    this.samlConfig = samlConfig;
    this.oidcSettingsService = oidcSettingsService;
  }

  /** True when the sign-in page changed. */
  public boolean cleanUp() {
    Set<String> known = new HashSet<>(List.of("native", samlConfig.getIdpEntityId()));
    oidcSettingsService.getAllOidcSettings().stream().map(OidcSettings::getFriendlyName).forEach(known::add);
    boolean changed = false;
    String defaultIdp = samlConfig.getDefaultIdpEntityId();
    if (!defaultIdp.isEmpty() && !known.contains(defaultIdp)) {
      samlConfig.setDefaultIdpEntityId("");
      changed = true;
    }
    List<SelfSelectionPageLink> links = samlConfig.getSelfSelectionPageLinks();
    List<SelfSelectionPageLink> kept = links.stream().filter(link -> known.contains(link.getIdpEntityId())).toList();
    if (kept.size() != links.size()) {
      samlConfig.setSelfSelectionPageLinks(kept);
      changed = true;
    }
    return changed;
  }
}
