/*
 * Exposes the suite EncryptionService through the OidcEncryptionService interface, passing each
 * decrypt and encrypt call and its result unchanged to the service given at construction.
 */
package com.torneno.security.auth.oidc;

import com.torneno.suiteapi.encryption.EncryptionService;

public class OidcEncryptionServiceAdapter implements OidcEncryptionService{

  private final EncryptionService encryptionService;

  public OidcEncryptionServiceAdapter(EncryptionService encryptionService) {
    this.encryptionService = encryptionService;
  }

  @Override
  public String decryptFromString(String encryptedText) {
    return encryptionService.decryptFromString(encryptedText);
  }

  public String encryptToString(String plainText) {
    return encryptionService.encryptToString(plainText);
  }
}
