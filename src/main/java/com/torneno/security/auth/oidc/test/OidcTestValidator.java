package com.torneno.security.auth.oidc.test;

import org.springframework.security.core.Authentication;

/**
 * Validates the authentication produced when testing OIDC.
 */
public interface OidcTestValidator {
  /**
   * Rejects the authentication by throwing any Exception; returning normally accepts it.
   */
  void validate(Authentication authentication)
      throws Exception;
}
