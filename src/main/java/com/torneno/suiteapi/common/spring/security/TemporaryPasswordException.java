package com.torneno.suiteapi.common.spring.security;

import org.springframework.security.core.AuthenticationException;

/** The credentials were right, but the password is a temporary one that must be changed first. */
public class TemporaryPasswordException extends AuthenticationException {
  private static final long serialVersionUID = 1L;

  public TemporaryPasswordException(String message) {
    super(message);
  }

  public TemporaryPasswordException(String message, Throwable cause) {
    super(message, cause);
  }
}
