package com.torneno.ag.security;

/**
 * Creates salts for hashing (user passwords, SCS keys, MFA codes).
 */
public interface SaltCreator {

  /**
   * A new random salt on every call.
   */
  String getSaltForNewUser();
}
