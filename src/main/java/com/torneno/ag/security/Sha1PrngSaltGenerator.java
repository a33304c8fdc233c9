/*
 * Makes salts from one SHA1PRNG generator per instance; each salt is 16 random bytes encoded as 24
 * Base64 characters, the last two being "==".
 */
package com.torneno.ag.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Random salts from a SHA1PRNG {@link SecureRandom}: 16 random bytes as Base64 text.
 */
public class Sha1PrngSaltGenerator implements SaltCreator {

  private static final int SALT_BYTES = 16;

  private final SecureRandom random;

  public Sha1PrngSaltGenerator() {
    try {
      random = SecureRandom.getInstance("SHA1PRNG");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA1PRNG is not available", e);
    }
  }

  public String generateNewSalt() {
    byte[] salt = new byte[SALT_BYTES];
    // One instance can serve many threads, so the lock lets one caller at a time draw bytes from
    // the shared generator.
    synchronized (random) {
      random.nextBytes(salt);
    }
    return Base64.getEncoder().encodeToString(salt);
  }

  @Override
  public String getSaltForNewUser() {
    return generateNewSalt();
  }
}
