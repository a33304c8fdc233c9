/*
 * Exposes the friendly-name check as a bean built from the OIDC configuration, the admin-context
 * settings service and the toggle client.
 */
package com.torneno.security.auth.oidc;

import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class OidcFriendlyNameCheckSpringConfig {

  @Autowired
  @Lazy
  OidcConfiguration oidcConfiguration;

  @Autowired
  @Qualifier("oidcSettingsServiceAdminContextDecorator")
  @Lazy
  OidcSettingsService oidcSettingsServiceAdminContextDecorator;

  @Bean
  public OidcFriendlyNameCheckImpl oidcFriendlyNameCheck( final FeatureToggleClient featureToggleClient) {
    return new OidcFriendlyNameCheckImpl(
        oidcConfiguration,
        oidcSettingsServiceAdminContextDecorator,
        featureToggleClient);
  }

}
