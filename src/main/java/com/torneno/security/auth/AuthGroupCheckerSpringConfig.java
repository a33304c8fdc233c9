/*
 * Registers the authentication-group checker and a feature toggle. The checker is built from every
 * AuthConfiguration bean, which Spring collects into a list. The SAML, LDAP, OIDC and PIEE
 * configuration classes are imported so that their beans live in the same context.
 */
package com.torneno.security.auth;

import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.security.auth.ldap.LdapSpringConfig;
import com.torneno.security.auth.oidc.OidcConfigurationSpringConfig;
import com.torneno.security.auth.piee.PieeSpringConfig;
import com.torneno.security.auth.saml.SamlSharedSpringConfig;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

@Import({SamlSharedSpringConfig.class, LdapSpringConfig.class, OidcConfigurationSpringConfig.class, PieeSpringConfig.class})
@Configuration
public class AuthGroupCheckerSpringConfig {

  @Bean
  @Lazy
  public AuthGroupChecker authGroupChecker(List<AuthConfiguration> authConfigurations) {
    return new AuthGroupCheckerImpl(authConfigurations);
  }

  @Bean
  public FeatureToggleDefinition authenticationGroupDeleteSsoPrevention(){
    return new FeatureToggleDefinition("ae.iam.auth-group-delete-prevent-sso",true) ;
  }
}
