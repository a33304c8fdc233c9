/*
 * Rule that skips the OIDC filters when the current security context already holds an
 * authenticated Authentication. It does not use the request or the response.
 */
package com.torneno.security.auth.oidc.filter.rule;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * SkipOrUseFilterRule that skips oidc filters for an authenticated request
 * */
public class ShouldSkipWhenRequestIsAuthenticated implements OidcSkipOrUseFilterRule {
  private static final Logger LOG = LoggerFactory.getLogger(ShouldSkipWhenRequestIsAuthenticated.class);
  private static final String AUTHENTICATED_LOG = "Skip this filter since request is already authenticated";


  @Override
  public Optional<Boolean> check(HttpServletRequest request, HttpServletResponse response) {
    // The context comes from SecurityContextHolder and not from the request, so the result depends
    // on what earlier processing on this thread has stored there.
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // A null authentication, or one whose isAuthenticated is false, gives no decision.
    if (authentication != null && authentication.isAuthenticated()){
      LOG.debug(AUTHENTICATED_LOG);

      return Optional.of(false);
    }

    return Optional.empty();
  }
}
