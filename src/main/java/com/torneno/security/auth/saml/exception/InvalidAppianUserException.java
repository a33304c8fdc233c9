package com.torneno.security.auth.saml.exception;

import org.springframework.security.authentication.BadCredentialsException;

/**
 * The asserted user does not exist (and is not to be created) or is deactivated.
 */
public class InvalidAppianUserException extends BadCredentialsException {

  public InvalidAppianUserException(String msg) {
    super(msg);
  }
}
