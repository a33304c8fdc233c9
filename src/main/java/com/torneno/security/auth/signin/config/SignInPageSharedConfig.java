/*
 * Builds the SignInPageUpdateService from the beans named samlConfig and oidcSettingsService. The
 * qualifiers pick those beans by name, so the cleanup edits the same SAML configuration that the
 * SSO beans read.
 */
package com.torneno.security.auth.signin.config;

import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.security.auth.signin.cleanup.service.SignInPageUpdateService;
import com.torneno.suite.cfg.SamlConfiguration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SignInPageSharedConfig {

  @Bean
  public SignInPageUpdateService signInPageUpdateService(@Qualifier("samlConfig") SamlConfiguration samlConfig,
      @Qualifier("oidcSettingsService") OidcSettingsService oidcSettingsService) {
    return new SignInPageUpdateService(samlConfig, oidcSettingsService);
  }
}
