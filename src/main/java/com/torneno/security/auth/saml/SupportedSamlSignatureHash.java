/*
 * Lists SHA1 and SHA256 as supported SAML signature hashes, each holding its algorithm name.
 */
package com.torneno.security.auth.saml;

public enum SupportedSamlSignatureHash {
  SHA1("SHA1"),
  SHA256("SHA256");
  
  private String hashAlgorithm;
  
  SupportedSamlSignatureHash(String hashAlgorithm) {
    this.hashAlgorithm = hashAlgorithm;
  }
  
  public String getHashAlgorithm() {
    return hashAlgorithm;
  }
}
