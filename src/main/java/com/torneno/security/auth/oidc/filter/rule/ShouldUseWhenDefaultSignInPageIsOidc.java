/*
 * Rule that forces the OIDC filters to be used when the manager reports OIDC as the default
 * sign-in IdP, and otherwise makes no decision.
 */
package com.torneno.security.auth.oidc.filter.rule;

import com.torneno.security.auth.OidcSSOsManager;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SkipOrUseFilterRule that actives oidc filters when Oidc is chosen as the default login page
 * */
public class ShouldUseWhenDefaultSignInPageIsOidc implements OidcSkipOrUseFilterRule {
  private static final Logger LOG = LoggerFactory.getLogger(ShouldUseWhenDefaultSignInPageIsOidc.class);
  private final OidcSSOsManager oidcSSOsManager;

  public ShouldUseWhenDefaultSignInPageIsOidc(OidcSSOsManager oidcSSOsManager){
    this.oidcSSOsManager = oidcSSOsManager;
  }

  @Override
  public Optional<Boolean> check(HttpServletRequest request, HttpServletResponse response) {
    // When this condition is false the rule never returns skip; it only returns empty.
    if (oidcSSOsManager.isOidcDefaultSignInIdp()){
      LOG.debug("OIDC is the default sign-in option. Oidc Filter will redirect to configured oidc.");

      return Optional.of(true);
    }
    return Optional.empty();
  }
}
