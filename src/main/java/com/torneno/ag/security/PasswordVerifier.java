package com.torneno.ag.security;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Hashes user passwords for storage, checks a password against a stored hash and generates random
 * passwords. The stored form is {@code <salt>$<Base64 hash>}.
 */
public class PasswordVerifier {

  private static final char SEPARATOR = '$';
  private static final int GENERATED_LENGTH = 16;
  private static final String GENERATED_CHARS =
      "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!#%&*+-=?@_";
  private static final SecureRandom RANDOM = new SecureRandom();

  private final PasswordHasher hasher;
  private final SaltCreator saltCreator;

  public PasswordVerifier(PasswordHasher hasher, SaltCreator saltCreator) {
    this.hasher = hasher;
    this.saltCreator = saltCreator;
  }

  /**
   * Hashes the password with a new salt and returns the text to store.
   */
  public String hashPassword(char[] password) {
    String salt = saltCreator.getSaltForNewUser();
    return salt + SEPARATOR + Base64.getEncoder().encodeToString(hasher.hash(password, salt));
  }

  /**
   * True when the password gives the stored hash (as made by {@link #hashPassword}).
   */
  public boolean verify(char[] password, String storedHash) {
    if (password == null || storedHash == null) {
      return false;
    }
    int separator = storedHash.indexOf(SEPARATOR);
    if (separator < 0) {
      return false;
    }
    String salt = storedHash.substring(0, separator);
    byte[] expected = Base64.getDecoder().decode(storedHash.substring(separator + 1));
    return MessageDigest.isEqual(expected, hasher.hash(password, salt));
  }

  public char[] generatePassword() {
    char[] password = new char[GENERATED_LENGTH];
    for (int i = 0; i < password.length; i++) {
      password[i] = GENERATED_CHARS.charAt(RANDOM.nextInt(GENERATED_CHARS.length()));
    }
    return password;
  }
}
