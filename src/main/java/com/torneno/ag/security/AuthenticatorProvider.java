package com.torneno.ag.security;

/**
 * Gives the sign-in code the password settings it checks passwords with.
 */
public class AuthenticatorProvider {

  private final PasswordConfig passwordConfig;

  public AuthenticatorProvider(PasswordConfig passwordConfig) {
    this.passwordConfig = passwordConfig;
  }
}
