package com.torneno.security.auth.oidc;

/**
 * Only text produced by encryptToString is meant to be passed to decryptFromString.
 */
public interface OidcEncryptionService {
    /**
     * Method for encrypting a String
     * @param clearText String to be encrypted
     * @return String representation of the encrypted text
     */
    String encryptToString(String clearText);

    /**
     * Method for decrypting a String
     * @param encryptedText String to be decrypted
     * @return String representation of the clear text
     */
    String decryptFromString(String encryptedText);
}
