/*
 * Builds a SAML Issuer element through the XML object builder factory and sets its value to the
 * service provider's entity id from the SAML settings, so each outgoing message that uses it names
 * this service provider as its sender.
 */
package com.torneno.security.auth.saml;

import com.torneno.suite.cfg.SamlConfiguration;

import org.opensaml.saml2.core.Issuer;
import org.opensaml.xml.XMLObjectBuilderFactory;

/** Builds the Issuer element of the messages this service provider sends: its entity id. */
public class IssuerGenerator {
  private final SamlConfiguration samlConfig;
  private final XMLObjectBuilderFactory xmlObjectBuilderFactory;

  public IssuerGenerator(SamlConfiguration samlConfig, XMLObjectBuilderFactory xmlObjectBuilderFactory) {
    this.samlConfig = samlConfig;
    this.xmlObjectBuilderFactory = xmlObjectBuilderFactory;
  }

  public Issuer buildIssuer() {
    Issuer issuer = (Issuer) xmlObjectBuilderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME)
        .buildObject(Issuer.DEFAULT_ELEMENT_NAME);
    issuer.setValue(samlConfig.getSpIdentity());
    return issuer;
  }
}
