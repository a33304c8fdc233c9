package com.torneno.suiteapi.security.auth;

import org.springframework.security.core.AuthenticationException;

/**
 * Wraps an authentication failure that must stop the chain of authenticators: no later
 * authenticator is tried. {@link #getCause()} gives the wrapped failure.
 */
public class TerminateAuthenticationChainException extends AuthenticationException {
  private static final long serialVersionUID = 1L;

  public TerminateAuthenticationChainException(AuthenticationException cause) {
    super(cause == null ? null : cause.getMessage(), cause);
  }

  public TerminateAuthenticationChainException(String message, AuthenticationException cause) {
    super(message, cause);
  }

  @Override
  public synchronized AuthenticationException getCause() {
    return (AuthenticationException) super.getCause();
  }
}
