/*
 * Registers four OIDC feature toggle definitions as Spring beans, each identified by a string key.
 */
package com.torneno.security.auth.oidc;

import com.torneno.features.internal.FeatureToggleDefinition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OidcFeatureTogglesSpringConfig {

  @Bean
  public FeatureToggleDefinition oidcAuthCodeFeatureToggle() {
    return new FeatureToggleDefinition("ae.data-integrations.oidc-auth-code", true);
  }

  @Bean
  public FeatureToggleDefinition oidcHttpIntegrationsFeatureToggle() {
    return new FeatureToggleDefinition("ae.iam.oidc-http-connected-systems", true);
  }

  @Bean
  public FeatureToggleDefinition oidcAuditFeatureToggle() {
    return new FeatureToggleDefinition("ae.iam.oidc-audit-enabled", true);
  }

  /**
   * OidcFilter queries this key to choose between single- and multiple-provider handling, so the
   * two literals must stay identical.
   */
  @Bean
  public FeatureToggleDefinition multipleOidcFeatureToggle() {
    return new FeatureToggleDefinition("ae.pev.multiple-oidc-providers", true);
  }

}
