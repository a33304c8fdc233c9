package com.torneno.security.auth.mfa;

/**
 * The ways a one-time verification code reaches the user.
 */
public enum MfaMethod {
  EMAIL("Email");

  private final String value;

  MfaMethod(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
