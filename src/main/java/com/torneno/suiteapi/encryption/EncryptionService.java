package com.torneno.suiteapi.encryption;

import com.torneno.suiteapi.type.TypedValue;

/**
 * Encrypts and decrypts text kept in settings (LDAP bind password, OIDC client secrets).
 */
public interface EncryptionService {

  /**
   * Decrypts the text held by an encrypted-text value.
   */
  String decrypt(TypedValue encryptedValue);

  String decryptFromString(String encryptedText);

  String encryptToString(String plainText);
}
