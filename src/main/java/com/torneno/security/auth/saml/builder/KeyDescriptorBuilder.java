package com.torneno.security.auth.saml.builder;

import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.keyinfo.KeyInfoGenerator;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;

/** Generates a KeyDescriptor object from a X509Credential */
public final class KeyDescriptorBuilder {

  private final BasicX509Credential credential;
  private final UsageType usageType;

  private KeyDescriptorBuilder(UsageType type, BasicX509Credential credential) {
    this.credential = credential;
    this.usageType = type;
  }

  /**
   * Indicates Service Provider will use encryption for SAML entities
   *
   * @param credential the credential whose certificate is described
   * @return KeyDescriptorBuilder instance configured for encryption
   */
  public static KeyDescriptorBuilder forEncryption(BasicX509Credential credential) {
    return new KeyDescriptorBuilder(UsageType.ENCRYPTION, credential);
  }

  /**
   * Indicates Service Provider will use signing for SAML entities
   *
   * @param credential the credential whose certificate is described
   * @return KeyDescriptorBuilder instance configured for signing
   */
  public static KeyDescriptorBuilder forSigning(BasicX509Credential credential) {
    return new KeyDescriptorBuilder(UsageType.SIGNING, credential);
  }

  /**
   * Builds a KeyDescriptor object
   *
   * @return KeyDescriptor instance
   * @throws SecurityException if the key info cannot be generated
   */
  public KeyDescriptor build() throws SecurityException {

    // Emitting the entity certificate places the full X.509 certificate inside KeyInfo. The IdP
    // can then read the key from the metadata alone, without a separate certificate exchange.
    X509KeyInfoGeneratorFactory keyInfoGeneratorFactory = new X509KeyInfoGeneratorFactory();
    keyInfoGeneratorFactory.setEmitEntityCertificate(true);

    KeyInfoGenerator keyInfoGenerator = keyInfoGeneratorFactory.newInstance();

    KeyDescriptor keyDescriptor = new org.opensaml.saml2.metadata.impl.KeyDescriptorBuilder().buildObject();
    // The use attribute tells the IdP whether this key is for checking signatures or for
    // encrypting to this SP.
    keyDescriptor.setUse(usageType);
    // Each build call generates a fresh KeyInfo from the same credential. Repeated calls produce
    // separate but equal descriptors.
    keyDescriptor.setKeyInfo(keyInfoGenerator.generate(credential));

    return keyDescriptor;
  }
}
