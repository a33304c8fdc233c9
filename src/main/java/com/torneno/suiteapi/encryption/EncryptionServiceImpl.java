/*
 * Implements EncryptionService by delegating each call to one Cryptographer. Null input gives null
 * output, and checked crypto failures become unchecked IllegalStateException.
 */
package com.torneno.suiteapi.encryption;

import com.torneno.common.crypto.Cryptographer;
import com.torneno.suiteapi.type.TypedValue;

import java.security.GeneralSecurityException;

/**
 * Encrypts with one cryptographer. A null text stays null.
 */
public class EncryptionServiceImpl implements EncryptionService {

  private final Cryptographer cryptographer;

  public EncryptionServiceImpl(Cryptographer cryptographer) {
    this.cryptographer = cryptographer;
  }

  @Override
  public String decrypt(TypedValue encryptedValue) {
    // The typed value must hold a String or null; any other value type throws ClassCastException.
    return decryptFromString((String) encryptedValue.getValue());
  }

  @Override
  public String decryptFromString(String encryptedText) {
    if (encryptedText == null) {
      return null;
    }
    try {
      return cryptographer.decrypt(encryptedText);
    } catch (GeneralSecurityException e) {
      // The checked GeneralSecurityException is wrapped with its cause, so callers need no throws
      // clause.
      throw new IllegalStateException("Could not decrypt using " + cryptographer, e);
    }
  }

  @Override
  public String encryptToString(String plainText) {
    if (plainText == null) {
      return null;
    }
    try {
      return cryptographer.encrypt(plainText);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Could not encrypt using " + cryptographer, e);
    }
  }
}
