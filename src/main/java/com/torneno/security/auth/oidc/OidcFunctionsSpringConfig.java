/*
 * Creates two reaction functions that both act through the same injected OidcSSOsManager: one for
 * the default sign-in IdP and one for self-selection links.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.OidcSSOsManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;

public class OidcFunctionsSpringConfig {

  @Autowired
  OidcSSOsManager oidcSSOsManager;

  @Bean
  public RemoveOidcAsDefaultSignInIdpReactionFunction removeOidcAsDefaultSignInIdpReactionFunction() {
    return new RemoveOidcAsDefaultSignInIdpReactionFunction(oidcSSOsManager);
  }

  @Bean
  public CheckAndRemoveOidcFromSelfSelectionLinksReactionFunction checkAndRemoveOidcFromSelfSelectionLinksReactionFunction() {
    return new CheckAndRemoveOidcFromSelfSelectionLinksReactionFunction(oidcSSOsManager);
  }

}
