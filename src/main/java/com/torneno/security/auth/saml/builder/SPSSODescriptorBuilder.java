/*
 * Assembles one OpenSAML SPSSODescriptor step by step. The constructor sets fixed policy: signed
 * assertions wanted, signed authentication requests, SAML 2.0 protocol support and an unspecified
 * NameID format. Each with method appends key descriptors, endpoints or an attribute consuming
 * service to the single descriptor held in a field, and build returns that same instance. Calling
 * a with method twice therefore adds a second entry rather than replacing the first, and calls
 * made after build still change the object already returned.
 */
package com.torneno.security.auth.saml.builder;

import java.util.List;

import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.NameIDType;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.LocalizedString;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.RequestedAttribute;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.ServiceName;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.impl.AssertionConsumerServiceBuilder;
import org.opensaml.saml2.metadata.impl.AttributeConsumingServiceBuilder;
import org.opensaml.saml2.metadata.impl.NameIDFormatBuilder;
import org.opensaml.saml2.metadata.impl.RequestedAttributeBuilder;
import org.opensaml.saml2.metadata.impl.ServiceNameBuilder;
import org.opensaml.saml2.metadata.impl.SingleLogoutServiceBuilder;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.security.x509.BasicX509Credential;

/** Builds the descriptor for the service provider for the SAML authentication request. */
public final class SPSSODescriptorBuilder {

  /**
   * Used as the English ServiceName of the attribute consuming service.
   */
  private static final String SERVICE_NAME_ATTRIBUTE = "Appian";
  private static final String LANGUAGE_ENGLISH = "en";
  /**
   * The one descriptor that every with method mutates and build returns.
   */
  private final SPSSODescriptor spssoDescriptor =
      new org.opensaml.saml2.metadata.impl.SPSSODescriptorBuilder().buildObject();

  private SPSSODescriptorBuilder() {
    // Tells the identity provider that this SP expects signed assertions and signs its own
    // AuthnRequests.
    spssoDescriptor.setWantAssertionsSigned(true);
    spssoDescriptor.setAuthnRequestsSigned(true);
    // Fills protocolSupportEnumeration with the SAML 2.0 protocol namespace.
    spssoDescriptor.addSupportedProtocol(SAMLConstants.SAML20P_NS);
    // A single NameID format is advertised, with the unspecified value, leaving the format choice
    // to the identity provider.
    NameIDFormat nameIDFormat = new NameIDFormatBuilder().buildObject();
    nameIDFormat.setFormat(NameIDType.UNSPECIFIED);
    spssoDescriptor.getNameIDFormats().add(nameIDFormat);
  }

  public static SPSSODescriptorBuilder builder() {
    return new SPSSODescriptorBuilder();
  }

  public SPSSODescriptorBuilder withSignature(BasicX509Credential x509Credential)
      throws SecurityException {
    // The signing descriptor carries the credential's entity certificate in its KeyInfo; a
    // SecurityException from key info generation propagates unchanged.
    KeyDescriptor signKeyDescriptor = KeyDescriptorBuilder.forSigning(x509Credential).build();
    spssoDescriptor.getKeyDescriptors().add(signKeyDescriptor);
    return this;
  }

  public SPSSODescriptorBuilder withEncryptionKey(BasicX509Credential x509Credential)
      throws SecurityException {
    // Same construction as withSignature, but the descriptor's use is encryption.
    KeyDescriptor encryptionKeyDescriptor =
        KeyDescriptorBuilder.forEncryption(x509Credential).build();
    spssoDescriptor.getKeyDescriptors().add(encryptionKeyDescriptor);
    return this;
  }

  public SPSSODescriptorBuilder withAssertionConsumerServiceUrl(
      String assertionConsumerServiceUrl) {
    AssertionConsumerService assertionConsumerService =
        new AssertionConsumerServiceBuilder().buildObject();
    // Index 0 and the HTTP-POST binding are fixed; only the location comes from the caller.
    assertionConsumerService.setIndex(0);
    assertionConsumerService.setBinding(SAMLConstants.SAML2_POST_BINDING_URI);
    assertionConsumerService.setLocation(assertionConsumerServiceUrl);
    spssoDescriptor.getAssertionConsumerServices().add(assertionConsumerService);

    return this;
  }

  public SPSSODescriptorBuilder withAttributeConsumingService(List<String> requestedAttributeNames) {
    // An empty list adds nothing at all, so no AttributeConsumingService element appears; a null
    // list throws NullPointerException here.
    if (!requestedAttributeNames.isEmpty()) {
      AttributeConsumingService attributeConsumingService = buildAttributeConsumingService();
      List<RequestedAttribute> requestAttributes = attributeConsumingService.getRequestAttributes();
      // Every name becomes a required attribute with the URI name format, and duplicates are kept:
      // ["mail","mail"] yields two RequestedAttribute entries.
      for (String attributeName : requestedAttributeNames) {
        RequestedAttribute attribute = new RequestedAttributeBuilder().buildObject();
        attribute.setName(attributeName);
        attribute.setIsRequired(true);
        attribute.setNameFormat(RequestedAttribute.URI_REFERENCE);
        requestAttributes.add(attribute);
      }
      // Added to the descriptor only after all requested attributes are filled in.
      this.spssoDescriptor.getAttributeConsumingServices().add(attributeConsumingService);
    }
    return this;
  }

  public SPSSODescriptorBuilder withLogoutConsumerServiceUrl(String logoutConsumerServiceURL) {
    // The same location is published under both POST and Redirect bindings, so the identity
    // provider may send logout messages either way.
    SingleLogoutService postBinding_singleLogout =
        new SingleLogoutServiceBuilder().buildObject();
    postBinding_singleLogout.setLocation(logoutConsumerServiceURL);
    postBinding_singleLogout.setBinding(SAMLConstants.SAML2_POST_BINDING_URI);

    SingleLogoutService redirectBinding_singleLogout =
        new SingleLogoutServiceBuilder().buildObject();
    redirectBinding_singleLogout.setLocation(logoutConsumerServiceURL);
    redirectBinding_singleLogout.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);

    // POST is added before Redirect, and the metadata lists them in that order.
    spssoDescriptor.getSingleLogoutServices().add(postBinding_singleLogout);
    spssoDescriptor.getSingleLogoutServices().add(redirectBinding_singleLogout);

    return this;
  }

  /**
   * Creates the attribute-consuming container with a single English ServiceName; index and
   * isDefault are not set.
   */
  private AttributeConsumingService buildAttributeConsumingService() {
    AttributeConsumingService attributeConsumingService =
        new AttributeConsumingServiceBuilder().buildObject();
    ServiceName serviceName = new ServiceNameBuilder().buildObject();
    LocalizedString localizedString = new LocalizedString(SERVICE_NAME_ATTRIBUTE, LANGUAGE_ENGLISH);
    serviceName.setName(localizedString);
    attributeConsumingService.getNames().add(serviceName);
    return attributeConsumingService;
  }

  /**
   * Returns the live field rather than a copy.
   */
  public SPSSODescriptor build() {
    return spssoDescriptor;
  }
}
