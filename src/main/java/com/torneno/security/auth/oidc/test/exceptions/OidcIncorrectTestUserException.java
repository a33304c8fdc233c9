package com.torneno.security.auth.oidc.test.exceptions;

import com.torneno.security.auth.oidc.OidcAuthenticationException;

/**
 * The OIDC test sign-in came back for another user than the one running the test.
 */
public class OidcIncorrectTestUserException extends OidcAuthenticationException {
  public OidcIncorrectTestUserException(String message) {
    super(message);
  }
}
