package com.torneno.security.auth.saml.exception;

import org.springframework.security.authentication.AuthenticationServiceException;

/**
 * This class represents the following scenario in which the IDP metadata file does not contain an
 * entity with the entityId provided in the admin console
 */
public class IdpEntityMissingException extends AuthenticationServiceException {

  /**
   * Because it extends AuthenticationServiceException, Spring Security handles it like any other
   * authentication failure.
   */
  public IdpEntityMissingException(String msg) {
    super(msg);
  }

  public IdpEntityMissingException(String msg, Throwable t) {
    super(msg, t);
  }
}
