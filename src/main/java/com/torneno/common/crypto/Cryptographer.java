package com.torneno.common.crypto;

import java.security.GeneralSecurityException;

/**
 * Encrypts and decrypts text with one symmetric key. The cipher text is Base64 text, so it can be
 * stored in a column, a cookie or a setting.
 */
public interface Cryptographer {

  /**
   * The purposes that have their own key in the key store (one alias each).
   */
  enum KeyAlias {
    /** System-wide values of the secure credentials store and client certificate keys. */
    SYSTEMWIDE_CREDENTIAL,
    /** Mixed with each user's salted SCS key to give the user's own credentials store key. */
    USER_CREDENTIAL,
    /** The SCS key kept in the remember-me cookie. */
    REMEMBER_ME_SCS_TOKEN,
    /** Text encrypted through the EncryptionService (LDAP bind password, OIDC client secrets). */
    ENCRYPTED_TEXT
  }

  String encrypt(String plainText) throws GeneralSecurityException;

  String decrypt(String cipherText) throws GeneralSecurityException;
}
