/*
 * Builds SAML 2.0 service-provider metadata from the stored entity ID, endpoint URLs, signing
 * credential and requested attribute names. build hands the role-level work to
 * SPSSODescriptorBuilder and wraps the resulting SPSSODescriptor in an OpenSAML EntityDescriptor.
 * buildAsXmlString calls build, marshals the object into a new DOM document and serialises that
 * document to text. The fields are only read after construction, so each build call creates fresh
 * OpenSAML objects from the same inputs.
 */
package com.torneno.security.auth.saml.builder;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.opensaml.Configuration;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.w3c.dom.Document;

/**
 * Builder class for creating SAMLEntityDescriptor objects. Currently only supports building
 * Service Provider entities because it returns built Service Provider descriptors
 */
public final class EntityDescriptorBuilder {

  /**
   * Becomes the entityID attribute of the generated EntityDescriptor.
   */
  private String entityID;
  /**
   * Published only as a signing key descriptor; build never adds an encryption key descriptor.
   */
  private BasicX509Credential X509Credential;
  /**
   * Must not be null, because withAttributeConsumingService calls isEmpty on it; an empty list
   * means no AttributeConsumingService is emitted.
   */
  private List<String> requestedAttributes;
  private String assertionConsumerServiceURL;
  /**
   * The same URL is published twice, once per logout binding, by withLogoutConsumerServiceUrl.
   */
  private final String logoutConsumerServiceURL;

  private EntityDescriptorBuilder(
      String assertionConsumerServiceURL,
      String logoutConsumerServiceURL,
      String entityId,
      BasicX509Credential credential,
      List<String> requestedAttributes) {
    this.entityID = entityId;
    this.assertionConsumerServiceURL = assertionConsumerServiceURL;
    this.logoutConsumerServiceURL = logoutConsumerServiceURL;
    this.X509Credential = credential;
    this.requestedAttributes = requestedAttributes;
  }

  /**
   * Static factory method that returns an EntityDescriptorBuilder instance
   *
   * @return EntityDescriptorBuilder instance
   */
  public static EntityDescriptorBuilder builder(
      String assertionConsumerServiceURL,
      String logoutConsumerServiceURL,
      String entityId,
      BasicX509Credential credential, List<String> requestedAttributes) {
    // Arguments are stored unchecked; bad values only surface when build or buildAsXmlString runs.
    return new EntityDescriptorBuilder(assertionConsumerServiceURL, logoutConsumerServiceURL, entityId, credential, requestedAttributes);
  }

  /**
   * Signing key info is generated first, so a SecurityException from credential processing aborts
   * the build before any endpoint is added. Each call returns a new descriptor tree, and repeated
   * calls share no objects.
   */
  public EntityDescriptor build() throws SecurityException {
    SPSSODescriptor spssoDescriptor =
        SPSSODescriptorBuilder.builder()
            .withSignature(X509Credential)
            .withLogoutConsumerServiceUrl(logoutConsumerServiceURL)
            .withAssertionConsumerServiceUrl(assertionConsumerServiceURL)
            .withAttributeConsumingService(requestedAttributes)
            .build();

    // Fully qualified because the OpenSAML builder has the same simple name as this class.
    org.opensaml.saml2.metadata.EntityDescriptor entityDescriptor =
        new org.opensaml.saml2.metadata.impl.EntityDescriptorBuilder().buildObject();
    entityDescriptor.setEntityID(entityID);
    // The SP descriptor is the only role attached to the entity.
    entityDescriptor.getRoleDescriptors().add(spssoDescriptor);

    return entityDescriptor;
  }

  public String buildAsXmlString()
      throws SecurityException, ParserConfigurationException, IOException, MarshallingException,
          TransformerException {

    // A new factory and empty document per call; the document only serves as the owner and root
    // for the marshalled DOM.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();

    Document document = builder.newDocument();
    XMLObject xmlObject = build();
    // Depends on OpenSAML's global Configuration having been bootstrapped so that a marshaller is
    // registered for EntityDescriptor.
    Marshaller out = Configuration.getMarshallerFactory().getMarshaller(xmlObject);
    // Marshalling appends the EntityDescriptor element as the document's root element.
    out.marshall(xmlObject, document);

    // A transformer created without a stylesheet copies the DOM unchanged into the output stream.
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    // Closing a StringWriter has no effect; the buffered text is still read after the transform.
    try (StringWriter stringWriter = new StringWriter()) {
      StreamResult streamResult = new StreamResult(stringWriter);
      DOMSource source = new DOMSource(document);
      transformer.transform(source, streamResult);
      return stringWriter.toString();
    }
  }
}
