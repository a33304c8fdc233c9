/*
 * Rule that forces the OIDC filters to be used when the request path is the OIDC callback URI for
 * the configured base URI, and otherwise makes no decision.
 */
package com.torneno.security.auth.oidc.filter.rule;

import com.torneno.security.auth.oidc.OidcCommon;
import com.torneno.security.auth.oidc.OidcSuiteConfiguration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SkipOrUseFilterRule that actives oidc filters for an oidcCallbackUri
 * */
public class ShouldUseWhenRequestIsOidcCallbackUri implements OidcSkipOrUseFilterRule {
  private static final Logger LOG = LoggerFactory.getLogger(ShouldUseWhenRequestIsOidcCallbackUri.class);
  private final OidcSuiteConfiguration oidcSuiteConfiguration;

  public ShouldUseWhenRequestIsOidcCallbackUri(OidcSuiteConfiguration oidcSuiteConfiguration){
    this.oidcSuiteConfiguration = oidcSuiteConfiguration;
  }

  @Override
  @SuppressFBWarnings(
    value = "CRLF_INJECTION_LOGS",
    justification = "Not feasible to sanitize the request URI"
  )
  public Optional<Boolean> check(HttpServletRequest request, HttpServletResponse response) {
    // getRequestURI returns the path without the query string, so query parameters play no part in
    // the match. The base URI is read from the suite configuration on every call.
    boolean isOidcCallbackUri = OidcCommon.isOidcCallbackUri(oidcSuiteConfiguration.getBaseUri(), request.getRequestURI());

    if (isOidcCallbackUri) {
      // The raw request URI is written to the log, which is what the suppressed CRLF warning on
      // this method refers to.
      LOG.debug("Use this filter since request uri '{}' is an oidc callback uri.", request.getRequestURI());

      return Optional.of(true);
    }
    return Optional.empty();
  }
}
