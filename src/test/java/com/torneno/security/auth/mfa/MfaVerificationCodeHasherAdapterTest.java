/*
 * Checks that the adapter, built from a default PasswordConfig and a SHA1PRNG salt generator,
 * hashes the same code to equal bytes on two calls and a code one digit off to different bytes, so
 * a code hashed when sent can be matched when it is entered.
 */
package com.torneno.security.auth.mfa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.torneno.ag.security.PasswordConfig;
import com.torneno.ag.security.Sha1PrngSaltGenerator;

import java.util.Arrays;

import org.junit.Test;

public class MfaVerificationCodeHasherAdapterTest {

  @Test
  public void sameCodeHashesAlikeAtGenerationAndCheck() {
    MfaVerificationCodeHasher hasher = new MfaVerificationCodeHasherAdapter(new PasswordConfig(), new Sha1PrngSaltGenerator());
    byte[] generated = hasher.getHashedVerificationCode("123456");

    assertArrayEquals(generated, hasher.getHashedVerificationCode("123456"));
    assertFalse(Arrays.equals(generated, hasher.getHashedVerificationCode("123457")));
  }
}
