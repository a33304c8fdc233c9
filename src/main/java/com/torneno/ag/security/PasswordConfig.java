package com.torneno.ag.security;

import com.torneno.services.ServiceContext;

/**
 * Gives the current password hasher and the verifier of user passwords.
 */
public class PasswordConfig {

  /** PBKDF2 rounds of the current hasher. */
  static final int ITERATIONS = 100_000;

  private final SaltCreator saltCreator = new Sha1PrngSaltGenerator();

  public PasswordHasher createCurrentPasswordHasher() {
    return new Pbkdf2PasswordHasher(ITERATIONS);
  }

  /**
   * The verifier is the same for every caller; the service context is not needed to hash or check.
   */
  public PasswordVerifier createPasswordVerifier(ServiceContext sc) {
    return new PasswordVerifier(createCurrentPasswordHasher(), saltCreator);
  }
}
