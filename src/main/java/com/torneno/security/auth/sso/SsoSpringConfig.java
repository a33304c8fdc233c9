package com.torneno.security.auth.sso;

import com.torneno.security.auth.saml.service.SamlSettingsService;
import com.torneno.security.auth.sso.validation.oidc.service.OidcUniquenessValidatorService;
import com.torneno.suite.cfg.SamlConfiguration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The view of all identity providers that the single sign-on settings share.
 */
@Configuration
public class SsoSpringConfig {

  @Bean
  public SamlSettingsService samlSettingsService(@Qualifier("samlConfig") SamlConfiguration samlConfig) {
    return new SamlSettingsService(samlConfig);
  }

  @Bean
  public OidcUniquenessValidatorService oidcUniquenessValidatorService(SamlSettingsService samlSettingsService) {
    return new OidcUniquenessValidatorService(samlSettingsService);
  }
}
