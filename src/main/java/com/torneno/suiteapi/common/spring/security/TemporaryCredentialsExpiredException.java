package com.torneno.suiteapi.common.spring.security;

import org.springframework.security.authentication.CredentialsExpiredException;

/** The user signed in with a temporary password that has expired. */
public class TemporaryCredentialsExpiredException extends CredentialsExpiredException {
  private static final long serialVersionUID = 1L;

  public TemporaryCredentialsExpiredException(String message) {
    super(message);
  }

  public TemporaryCredentialsExpiredException(String message, Throwable cause) {
    super(message, cause);
  }
}
