package com.torneno.security.auth.saml.exception;

import org.springframework.security.authentication.AuthenticationServiceException;

/**
 * The SAML configuration test signed in another user than the administrator running the test.
 */
public class IncorrectTestUserException extends AuthenticationServiceException {

  public IncorrectTestUserException() {
    super("The identity provider signed in another user than the one running the test");
  }
}
