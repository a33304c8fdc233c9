/*
 * Derives a password hash with PBKDF2 over HMAC-SHA256 at the caller's iteration count, so the
 * same password, salt and count always give the same 32 bytes.
 */
package com.torneno.ag.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2 with HMAC-SHA256, giving a 256-bit hash.
 */
class Pbkdf2PasswordHasher implements PasswordHasher {

  private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
  private static final int HASH_BITS = 256;

  private final int iterations;

  Pbkdf2PasswordHasher(int iterations) {
    this.iterations = iterations;
  }

  @Override
  public byte[] hash(char[] password, String salt) {
    // The salt text's UTF-8 bytes are used as they are, not Base64-decoded; 256 bits give a
    // 32-byte result.
    PBEKeySpec spec = new PBEKeySpec(password, salt.getBytes(StandardCharsets.UTF_8), iterations, HASH_BITS);
    try {
      return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot hash with " + ALGORITHM, e);
    } finally {
      // Wipes the spec's copy of the password whether hashing succeeds or throws.
      spec.clearPassword();
    }
  }
}
