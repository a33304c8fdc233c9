/*
 * Resolves a signature algorithm URI from a signing credential and the configured SP request hash
 * method. getSignatureAlgorithm takes the algorithm name of the credential's signing key, joins it
 * with the hash via createSignatureAlgorithmKey, and looks that key up in the OpenSAML
 * SecurityConfiguration. A missing signing key, a missing key algorithm or an unmatched URI each
 * throws IllegalStateException instead of returning null.
 */
package com.torneno.security.auth.saml;

import com.torneno.suite.cfg.SamlConfiguration;
import com.google.common.base.Strings;

import java.security.Key;

import org.opensaml.xml.security.SecurityConfiguration;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;

public class SignatureAlgorithmRetriever {

	private SamlConfiguration samlConfig;

  public SignatureAlgorithmRetriever(SamlConfiguration samlConfig) {
    this.samlConfig = samlConfig;
  }

  public static String createSignatureAlgorithmKey(String encryptionAlgorithm, String hashingAlgorithm) {
    // Builds the lookup key; for example, key algorithm RSA and hash SHA256 give RSA-SHA256.
    return encryptionAlgorithm + "-" + hashingAlgorithm;
  }

  public String getSignatureAlgorithm(Credential credential, SecurityConfiguration securityConfig) {
    String encryptionAlgorithm =  getEncryptionAlgorithm(credential);
    return getSignatureAlgorithmFromConfiguration(securityConfig, encryptionAlgorithm);
  }

  private String getEncryptionAlgorithm(Credential credential) {
    Key key = SecurityHelper.extractSigningKey(credential);
    if (key == null) {
      throw new IllegalStateException("Could not extract signing key from credential");
    }

    String encryptionAlgorithm = key.getAlgorithm();
    if(Strings.isNullOrEmpty(encryptionAlgorithm)) {
      throw new IllegalStateException("Could not find encryption algorithm");
    }
    return encryptionAlgorithm;
  }

  private String getSignatureAlgorithmFromConfiguration(SecurityConfiguration securityConfig, String encryptionAlgorithm) {
    String hashingAlgorithm = samlConfig.getSpRequestSignatureHashMethod();
    String key = createSignatureAlgorithmKey(encryptionAlgorithm, hashingAlgorithm);
    // Returns null or empty when the configuration has no URI registered for that combination.
    String signatureAlgorithm = securityConfig.getSignatureAlgorithmURI(key);
    if (Strings.isNullOrEmpty(signatureAlgorithm)) {
      throw new IllegalStateException("Could not find signature algorithm");
    }
    return signatureAlgorithm;
  }
}
