package com.torneno.ag.security;

/**
 * Hashes a password with a salt. The same password and salt always give the same bytes.
 */
public interface PasswordHasher {

  byte[] hash(char[] password, String salt);
}
