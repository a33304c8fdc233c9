/*
 * Registers the OIDC configuration bean, built from an administered configuration under
 * OidcConfigurationImpl.NAMESPACE and the settings service. The persistence config is imported so
 * that the service bean this method asks for exists in the same context.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.oidc.persistence.entities.OidcConfigurationPersistenceSpringConfig;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.suite.cfg.adminconsole.AdministeredConfiguration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The OIDC on/off settings, which are also the OIDC {@code AuthConfiguration}.
 */
@Configuration
@Import(OidcConfigurationPersistenceSpringConfig.class)
public class OidcConfigurationSpringConfig {

  @Bean
  public OidcConfigurationImpl oidcConfiguration(@Qualifier("oidcSettingsService") OidcSettingsService oidcSettingsService) {
    // The Qualifier picks the settings service bean by name, so any other OidcSettingsService bean
    // does not make the injection ambiguous.
    return new OidcConfigurationImpl(new AdministeredConfiguration(OidcConfigurationImpl.NAMESPACE), oidcSettingsService);
  }
}
