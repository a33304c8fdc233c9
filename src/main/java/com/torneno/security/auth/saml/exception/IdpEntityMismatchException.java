package com.torneno.security.auth.saml.exception;

import org.springframework.security.authentication.AuthenticationServiceException;

/**
 * The issuer of a SAML message is not the configured identity provider.
 */
public class IdpEntityMismatchException extends AuthenticationServiceException {

  public IdpEntityMismatchException(String msg) {
    super(msg);
  }
}
