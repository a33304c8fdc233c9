package com.torneno.security.auth.saml.exception;

import org.springframework.security.authentication.AuthenticationServiceException;

/**
 * A SAML Response holds no assertion with an authentication statement that passed validation.
 */
public class NoTrustedAssertionException extends AuthenticationServiceException {

  public NoTrustedAssertionException(String msg) {
    super(msg);
  }
}
