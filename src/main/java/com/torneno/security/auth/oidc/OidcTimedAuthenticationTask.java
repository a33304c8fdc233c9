/*
 * Wraps a single OAuth2 login authentication in a Callable so that it can be submitted to an
 * executor and its result awaited through a Future.
 */
package com.torneno.security.auth.oidc;

import java.util.concurrent.Callable;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.oauth2.client.authentication.OAuth2LoginAuthenticationToken;

public class OidcTimedAuthenticationTask implements Callable<OAuth2LoginAuthenticationToken> {
  private final AuthenticationProvider authenticationProvider;
  private final OAuth2LoginAuthenticationToken authenticationRequest;

  public OidcTimedAuthenticationTask(
      AuthenticationProvider authenticationProvider,
      OAuth2LoginAuthenticationToken authenticationRequest
  ) {
    this.authenticationProvider = authenticationProvider;
    this.authenticationRequest = authenticationRequest;
  }

  @Override
  public OAuth2LoginAuthenticationToken call() throws InterruptedException {
    // The cast assumes the provider returns an OAuth2LoginAuthenticationToken; any other type
    // throws ClassCastException, while a null result passes through as null.
    return (OAuth2LoginAuthenticationToken) authenticationProvider.authenticate(authenticationRequest);
  }
}
