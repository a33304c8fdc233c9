package com.torneno.security.auth.saml.exception;

import org.springframework.security.authentication.AuthenticationServiceException;

/**
 * The identity provider's Response does not carry the Success status.
 */
public class AssertionFailedException extends AuthenticationServiceException {

  public AssertionFailedException(String msg) {
    super(msg);
  }
}
