/*
 * Initializes the OpenSAML library while Spring post-processes the bean factory, which happens
 * before regular beans are created. It runs the default bootstrap and builds the default security
 * configuration. It then registers signature-algorithm URIs for SHA-1 and SHA-256 with RSA, EC,
 * AES and DESede keys, and installs the result as OpenSAML's global security configuration. A
 * ConfigurationException aborts context startup.
 */
package com.torneno.security.auth.saml;

import com.google.common.annotations.VisibleForTesting;

import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.security.BasicSecurityConfiguration;
import org.opensaml.xml.security.DefaultSecurityConfigurationBootstrap;
import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Invokes necessary bootstrapping code to configure OpenSAML library.
 */
public class SamlBootstrap implements BeanFactoryPostProcessor {

  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    try {
      setupSecurityConfiguration();
    } catch (ConfigurationException e) {
      // Wrapping the checked exception in a BeansException makes the context refresh fail instead
      // of continuing with an uninitialized library.
      throw new FatalBeanException("Error invoking OpenSAML bootstrap", e);
    }
  }

  /**
   * Public and static so tests can run the same setup without a Spring context.
   */
  @VisibleForTesting
  public static void setupSecurityConfiguration() throws ConfigurationException {
    // Invoke org.opensaml.DefaultBootstrap.bootstrap() to initialize OpenSAML library
    DefaultBootstrap.bootstrap();
    // Set up security configuration (signature configuration, hashing algorithms, etc).
    BasicSecurityConfiguration securityConfiguration = DefaultSecurityConfigurationBootstrap.buildDefaultConfig();
    // The algorithms are added before the configuration is published, and publishing it replaces
    // any global security configuration installed earlier.
    addSignatureHashesToConfig(securityConfiguration);
    Configuration.setGlobalSecurityConfiguration(securityConfiguration);
  }

  private static void addSignatureHashesToConfig(BasicSecurityConfiguration securityConfiguration) {
    // See org.opensaml.xml.signature.SignatureConstants for more information on where these values come from
    String SHA1HashAlgorithm = SupportedSamlSignatureHash.SHA1.getHashAlgorithm();
    // Each key combines a key-algorithm name with a hash name through createSignatureAlgorithmKey.
    // AES and DESede are secret-key types, so they map to HMAC signature URIs rather than
    // public-key ones.
    securityConfiguration.registerSignatureAlgorithmURI(SignatureAlgorithmRetriever.createSignatureAlgorithmKey("RSA", SHA1HashAlgorithm), "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
    securityConfiguration.registerSignatureAlgorithmURI(SignatureAlgorithmRetriever.createSignatureAlgorithmKey("EC", SHA1HashAlgorithm), "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1");
    securityConfiguration.registerSignatureAlgorithmURI(SignatureAlgorithmRetriever.createSignatureAlgorithmKey("AES", SHA1HashAlgorithm), "http://www.w3.org/2000/09/xmldsig#hmac-sha1");
    securityConfiguration.registerSignatureAlgorithmURI(SignatureAlgorithmRetriever.createSignatureAlgorithmKey("DESede", SHA1HashAlgorithm), "http://www.w3.org/2000/09/xmldsig#hmac-sha1");

    // Registers the same four key types again for SHA-256.
    String SHA256HashAlgorithm = SupportedSamlSignatureHash.SHA256.getHashAlgorithm();
    securityConfiguration.registerSignatureAlgorithmURI(SignatureAlgorithmRetriever.createSignatureAlgorithmKey("RSA", SHA256HashAlgorithm), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
    securityConfiguration.registerSignatureAlgorithmURI(SignatureAlgorithmRetriever.createSignatureAlgorithmKey("EC", SHA256HashAlgorithm), "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");
    securityConfiguration.registerSignatureAlgorithmURI(SignatureAlgorithmRetriever.createSignatureAlgorithmKey("AES", SHA256HashAlgorithm), "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256");
    securityConfiguration.registerSignatureAlgorithmURI(SignatureAlgorithmRetriever.createSignatureAlgorithmKey("DESede", SHA256HashAlgorithm), "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256");
  }
}
