package com.torneno.security.auth;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationDetailsSource;

/**
 * Builds the {@link AuthenticationDetails} of a sign-in request, tagged with the entry point of the
 * filter that uses this source.
 */
public class AppianAuthenticationDetailsSource
    implements AuthenticationDetailsSource<HttpServletRequest, AuthenticationDetails> {

  private final LoginEntryPoint entryPoint;

  public AppianAuthenticationDetailsSource(LoginEntryPoint entryPoint) {
    this.entryPoint = entryPoint;
  }

  @Override
  public AuthenticationDetails buildDetails(HttpServletRequest request) {
    return new AuthenticationDetails(request, entryPoint);
  }
}
