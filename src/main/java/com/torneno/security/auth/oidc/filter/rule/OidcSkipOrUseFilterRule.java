package com.torneno.security.auth.oidc.filter.rule;

import com.torneno.security.auth.filter.predicate.rule.SkipOrUseFilterRule;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Oidc specific SkipOrUseFilterRule that checks Http Request to determine if Oidc Sso Filters can be executed on the Request
 * */
public interface OidcSkipOrUseFilterRule extends SkipOrUseFilterRule<Boolean> {
  /**
   * True means run the OIDC filters, false means skip them, and empty means this rule leaves the
   * decision to others.
   */
  Optional<Boolean> check(HttpServletRequest request, HttpServletResponse response);
}
