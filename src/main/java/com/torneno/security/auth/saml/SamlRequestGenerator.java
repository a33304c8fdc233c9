/*
 * Builds outgoing SAML 2.0 requests for the identity provider: an AuthnRequest to start single
 * sign-on and a LogoutRequest for single logout. Both get a fresh ID, version 2.0, the current
 * issue instant, an issuer from IssuerGenerator and a destination URL from configuration. The
 * AuthnRequest asks for POST delivery to the configured assertion consumer URL and may carry a
 * requested authentication context. The LogoutRequest names the user through a NameID and may
 * carry a session index and a name qualifier.
 */
package com.torneno.security.auth.saml;

import com.torneno.suite.cfg.SamlConfiguration;

import java.util.Optional;
import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml2.core.SessionIndex;
import org.opensaml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml2.core.impl.LogoutRequestBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml2.core.impl.RequestedAuthnContextBuilder;
import org.opensaml.saml2.core.impl.SessionIndexBuilder;
import org.opensaml.xml.XMLObjectBuilderFactory;

/**
 * Generates AuthnRequest that will be sent to the IdentityProvider to initiate SSO.
 */
public class SamlRequestGenerator {
  private final IssuerGenerator issuerGenerator;
  private final SamlConfiguration samlConfiguration;
  private final XMLObjectBuilderFactory xmlObjectBuilderFactory;

  public SamlRequestGenerator(SamlConfiguration samlConfiguration, IssuerGenerator issuerGenerator, XMLObjectBuilderFactory xmlObjectBuilderFactory) {
    this.issuerGenerator = issuerGenerator;
    this.samlConfiguration = samlConfiguration;
    this.xmlObjectBuilderFactory = xmlObjectBuilderFactory;
  }

  /**
   * Generates an AuthnRequest object to be sent to the IdentityProvider to initiate
   * SSO.
   *
   * @return generated AuthnRequest object
   */
  public AuthnRequest buildAuthnRequest() {
    AuthnRequest authnRequest = new AuthnRequestBuilder().buildObject();
    // The underscore prefix keeps the ID a valid XML ID, which must not start with a digit as a
    // UUID string may.
    authnRequest.setID("_"+ UUID.randomUUID().toString());
    authnRequest.setVersion(SAMLVersion.VERSION_20);
    authnRequest.setIssueInstant(new DateTime());
    // Asks the IdP to deliver its Response by HTTP POST to the assertion consumer URL set below.
    authnRequest.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
    authnRequest.setAssertionConsumerServiceURL(samlConfiguration.getAssertionConsumerUrl());
    authnRequest.setIssuer(issuerGenerator.buildIssuer());
    setRequestedAuthnContext(authnRequest);
    authnRequest.setDestination(samlConfiguration.getIdpLoginUrl());
    authnRequest.setProviderName(samlConfiguration.getSpName());
    return authnRequest;
  }

  private void setRequestedAuthnContext(AuthnRequest authnRequest) {
    String requestedAuthnContext = samlConfiguration.getRequestedAuthnContext();
    // When the configured value equals the property's disabled value, no RequestedAuthnContext is
    // added at all. The configured value must be non-null or equals throws.
    if (!requestedAuthnContext.equals(SamlConfiguration.SamlProperty.RequestAuthnContext.getDisabledValue())) {
      // These builders are looked up from the injected factory, whereas the other objects in this
      // class come from directly constructed builders.
      RequestedAuthnContextBuilder contextBuilder =
          (RequestedAuthnContextBuilder) xmlObjectBuilderFactory
              .getBuilder(RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
      RequestedAuthnContext context = contextBuilder.buildObject();

      AuthnContextClassRefBuilder contextClassRefBuilder =
          (AuthnContextClassRefBuilder) xmlObjectBuilderFactory.getBuilder(
              AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
      AuthnContextClassRef authnContextClassRef = contextClassRefBuilder.buildObject();
      authnContextClassRef.setAuthnContextClassRef(requestedAuthnContext);

      context.getAuthnContextClassRefs().add(authnContextClassRef);
      // MINIMUM lets the IdP satisfy the request with the configured context class or a stronger
      // one.
      context.setComparison(AuthnContextComparisonTypeEnumeration.MINIMUM);

      authnRequest.setRequestedAuthnContext(context);
    }
  }

  /**
   * An empty sessionIndex omits the SessionIndex element, and an empty nameQualifier omits that
   * NameID attribute. The issuer is built once and reused as the NameID's SPNameQualifier, so both
   * carry the same value.
   */
  public LogoutRequest buildLogoutRequest(String username, Optional<String> sessionIndex, Optional<String> nameQualifier) {
    Issuer issuer = issuerGenerator.buildIssuer();

    LogoutRequest logoutRequest = new LogoutRequestBuilder().buildObject();
    logoutRequest.setID("_" + UUID.randomUUID().toString());
    logoutRequest.setVersion(SAMLVersion.VERSION_20);
    logoutRequest.setIssueInstant(new DateTime());
    logoutRequest.setIssuer(issuer);
    logoutRequest.setDestination(samlConfiguration.getIdpLogoutUrl());
    if (sessionIndex.isPresent()) {
      logoutRequest.getSessionIndexes().add(buildSessionIndex(sessionIndex.get()));
    }

    NameID nameID = buildLogoutNameId(username, issuer, nameQualifier);
    logoutRequest.setNameID(nameID);

    return logoutRequest;
  }

  private SessionIndex buildSessionIndex(String sessionIndex) {
    SessionIndex newSessionIndex = new SessionIndexBuilder().buildObject();
    newSessionIndex.setSessionIndex(sessionIndex);
    return newSessionIndex;
  }

  private NameID buildLogoutNameId(String username, Issuer issuer, Optional<String> nameQualifier) {
    NameID nameID = new NameIDBuilder().buildObject();
    // The unspecified format means the raw username is sent as the NameID value, with no
    // transformation.
    nameID.setFormat(NameID.UNSPECIFIED);
    nameID.setSPNameQualifier(issuer.getValue());
    if (nameQualifier.isPresent()) {
      nameID.setNameQualifier(nameQualifier.get());
    }
    nameID.setValue(username);

    return nameID;
  }
}
