package com.torneno.security.auth.oidc;

import com.torneno.security.auth.OidcSSOsManager;
import com.torneno.security.auth.oidc.persistence.service.OidcPersistenceFunctionsSpringConfig;
import com.torneno.security.auth.oidc.test.OidcTestButtonFunctionsSpringConfig;
import com.torneno.security.auth.oidc.test.OidcTestButtonValidatorSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The OIDC administration: the settings functions and reactions, the sign-in page reactions and
 * the settings test button (its functions, reaction and validator).
 */
@Configuration
@Import({OidcPersistenceFunctionsSpringConfig.class, OidcFunctionsSpringConfig.class, OidcTestButtonFunctionsSpringConfig.class,
    OidcTestButtonValidatorSpringConfig.class})
public class OidcAdminSpringConfig {

  /** The third sign-in page reaction, which no configuration creates. */
  @Bean
  public RemoveOidcFromSelfSelectionPageReactionFunction removeOidcFromSelfSelectionPageReactionFunction(OidcSSOsManager oidcSSOsManager) {
    return new RemoveOidcFromSelfSelectionPageReactionFunction(oidcSSOsManager);
  }
}
