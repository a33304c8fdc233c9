/*
 * Checks that a hash from PasswordConfig's verifier accepts the same password and rejects one that
 * differs only in its last character.
 */
package com.torneno.ag.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordVerifierTest {

  @Test
  public void hashedPasswordChecksRightAndWrong() {
    PasswordVerifier verifier = new PasswordConfig().createPasswordVerifier(null);
    String stored = verifier.hashPassword("s3cret!".toCharArray());

    assertTrue(verifier.verify("s3cret!".toCharArray(), stored));
    assertFalse(verifier.verify("s3cret?".toCharArray(), stored));
  }
}
