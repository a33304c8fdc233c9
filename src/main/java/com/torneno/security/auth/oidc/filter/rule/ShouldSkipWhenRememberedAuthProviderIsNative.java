/*
 * Rule that skips the OIDC filters when the remembered auth provider for the request is native
 * login, and otherwise makes no decision.
 */
package com.torneno.security.auth.oidc.filter.rule;

import com.torneno.security.auth.rememberme.SsoRememberAuthProvider;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShouldSkipWhenRememberedAuthProviderIsNative implements OidcSkipOrUseFilterRule {
  private static final Logger LOG = LoggerFactory.getLogger(ShouldSkipWhenRememberedAuthProviderIsNative.class);
  private final SsoRememberAuthProvider ssoRememberAuthProvider;

  public ShouldSkipWhenRememberedAuthProviderIsNative(SsoRememberAuthProvider ssoRememberAuthProvider){
    this.ssoRememberAuthProvider = ssoRememberAuthProvider;
  }

  @Override
  public Optional<Boolean> check(HttpServletRequest request, HttpServletResponse response) {
    // The request and the response are both passed to the lookup of the saved provider.
    Optional<String> authProvider = ssoRememberAuthProvider.retrieveSavedAuthProvider(request, response);
    // The match ignores case, so "Native" and "NATIVE" both skip. A missing provider or any other
    // value returns empty.
    if (authProvider.isPresent() && authProvider.get().equalsIgnoreCase("native")){
      LOG.info("OIDC is enabled but RememberMe for the session is a Native Login. Skip to next filter.");
      return Optional.of(false);
    }
    return Optional.empty();
  }
}
