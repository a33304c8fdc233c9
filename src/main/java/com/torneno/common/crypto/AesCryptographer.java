/*
 * Encrypts UTF-8 text under one AES key with GCM, using a fresh random IV per call, and decrypts
 * the Base64 form that encrypt returns. The IV travels in the first 12 bytes, so decrypt needs
 * only the key.
 */
package com.torneno.common.crypto;

import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM with a random 12-byte IV per value. The result is Base64 of IV followed by the cipher
 * text and its tag, so the same text encrypts differently each time.
 */
class AesCryptographer implements Cryptographer {

  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  /**
   * decrypt reads exactly this many leading bytes back as the IV, so changing it makes stored
   * values unreadable.
   */
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final SecretKey key;
  private final String name;

  AesCryptographer(SecretKey key, String name) {
    this.key = key;
    this.name = name;
  }

  @Override
  public String encrypt(String plainText) throws GeneralSecurityException {
    byte[] iv = new byte[IV_LENGTH];
    RANDOM.nextBytes(iv);
    // A new Cipher per call, because Cipher instances are not thread-safe, while the SecureRandom
    // is shared.
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
    byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
    // For a 5-byte text, doFinal gives 5 plus 16 tag bytes, so the buffer holds 12 + 21 = 33
    // bytes, which is 44 Base64 characters.
    return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
  }

  @Override
  public String decrypt(String cipherText) throws GeneralSecurityException {
    byte[] all;
    try {
      all = Base64.getDecoder().decode(cipherText);
    } catch (IllegalArgumentException e) {
      throw new GeneralSecurityException("Not an encrypted value", e);
    }
    // A value of 12 bytes or fewer has no cipher text at all; a tag that is too short or any
    // tampering makes doFinal throw a GeneralSecurityException instead.
    if (all.length <= IV_LENGTH) {
      throw new GeneralSecurityException("Not an encrypted value");
    }
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
    // Reads from offset 12 without copying; a wrong key or any altered byte fails the tag check.
    return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
  }

  @Override
  public String toString() {
    // Shows only the alias name, so logging a cryptographer never prints key bytes.
    return "AesCryptographer[" + name + "]";
  }
}
