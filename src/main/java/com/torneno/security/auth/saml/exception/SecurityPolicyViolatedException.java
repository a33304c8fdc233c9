package com.torneno.security.auth.saml.exception;

import org.springframework.security.authentication.AuthenticationServiceException;

/**
 * A SAML message failed a security policy check (replay, issue instant, signature, conditions).
 */
public class SecurityPolicyViolatedException extends AuthenticationServiceException {

  public SecurityPolicyViolatedException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
