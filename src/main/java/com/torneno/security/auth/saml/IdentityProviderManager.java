/*
 * Handles the service provider's side of SAML exchanges with the identity provider. Inbound
 * messages are decoded by SamlBindingAdapter, and a SAML Response becomes a SamlAuthToken holding
 * the asserted username and the decoded message context. Outbound messages come from
 * SamlRequestGenerator or SamlResponseGenerator and all pass through the private send overloads.
 * These resolve the endpoint and encoder with MessageEncoderResolver and sign with the service
 * provider's key when one is configured. Sign-on goes to the identity provider's login address,
 * and each logout message goes to its logout address.
 */
package com.torneno.security.auth.saml;

import com.torneno.security.auth.AuthenticationDetails;
import com.torneno.security.auth.LoginEntryPoint;
import com.torneno.suite.cfg.SamlConfiguration;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.binding.SAMLMessageContext;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.Credential;
import org.springframework.security.core.Authentication;

/**
 * This service provider's exchanges with the identity provider: sends the AuthnRequest and the
 * single logout messages, reads the messages the identity provider sends back.
 */
public class IdentityProviderManager {
  /** The form field (POST binding) or query parameter (Redirect binding) of a SAML response. */
  private static final String SAML_RESPONSE_PARAMETER = "SAMLResponse";

  private final SamlBindingAdapter samlBindingAdapter;
  private final SamlRequestGenerator samlRequestGenerator;
  private final SamlResponseGenerator samlResponseGenerator;
  private final SamlConfiguration samlConfig;
  private final MessageEncoderResolver messageEncoderResolver;
  private final XMLObjectBuilderFactory xmlObjectBuilderFactory;

  public IdentityProviderManager(SamlBindingAdapter samlBindingAdapter, SamlRequestGenerator samlRequestGenerator,
      SamlResponseGenerator samlResponseGenerator, SamlConfiguration samlConfig,
      MessageEncoderResolver messageEncoderResolver, XMLObjectBuilderFactory xmlObjectBuilderFactory) {
    this.samlBindingAdapter = samlBindingAdapter;
    this.samlRequestGenerator = samlRequestGenerator;
    this.samlResponseGenerator = samlResponseGenerator;
    this.samlConfig = samlConfig;
    this.messageEncoderResolver = messageEncoderResolver;
    this.xmlObjectBuilderFactory = xmlObjectBuilderFactory;
  }

  /**
   * The token of the SAML Response the request carries; empty when it carries none (or another
   * kind of message).
   */
  public Optional<Authentication> createSamlAuthenticationToken(HttpServletRequest request)
      throws MessageDecodingException, org.opensaml.xml.security.SecurityException {
    // Checking for the parameter first skips decoding for requests that carry no SAML response at
    // all; a request holding only a SAMLRequest, for instance, returns empty here.
    if (request.getParameter(SAML_RESPONSE_PARAMETER) == null) {
      return Optional.empty();
    }
    SAMLMessageContext messageContext = samlBindingAdapter.retrieveSamlMessage(request);
    // A decoded message of another type, such as a LogoutRequest, also gives empty rather than a
    // token.
    if (!(messageContext.getInboundSAMLMessage() instanceof Response)) {
      return Optional.empty();
    }
    Response response = (Response) messageContext.getInboundSAMLMessage();
    String username = null;
    // Takes the username from the first assertion that has an authentication statement. If none
    // has one, the token is built with a null username, and its getName then returns the empty
    // string.
    for (Assertion assertion : response.getAssertions()) {
      if (!assertion.getAuthnStatements().isEmpty()) {
        username = samlConfig.getUsernameFromAssertion(assertion);
        break;
      }
    }
    // Nothing is validated here; SamlAuthenticator reads this message context back from the
    // token's credentials and checks it there.
    SamlAuthToken token = new SamlAuthToken(username, messageContext);
    token.setDetails(new AuthenticationDetails(request, LoginEntryPoint.PORTAL)); // the sign-in's audit and activity records read them
    return Optional.of(token);
  }

  /** The session index the identity provider gave the sign-in (needed to log out there). */
  public String getSessionIndexFromResponse(Response response)
      throws MessageDecodingException, org.opensaml.xml.security.SecurityException {
    // Returns the first session index found across all assertions and their statements, in
    // document order; a Response without any is reported as a decoding failure.
    for (Assertion assertion : response.getAssertions()) {
      for (AuthnStatement statement : assertion.getAuthnStatements()) {
        if (statement.getSessionIndex() != null) {
          return statement.getSessionIndex();
        }
      }
    }
    throw new MessageDecodingException("The SAML Response has no session index");
  }

  /** Sends the browser to the identity provider with an AuthnRequest. */
  public void sendSingleSignOnRequest(HttpServletResponse response) throws MessageEncodingException, MetadataProviderException {
    // Sign-on uses the single sign-on service type and the configured login URL.
    // MessageEncoderResolver keeps that URL when it is non-empty, falls back to the metadata's
    // location otherwise, and takes the binding from the metadata.
    send(samlRequestGenerator.buildAuthnRequest(), SingleSignOnService.DEFAULT_ELEMENT_NAME, samlConfig.getIdpLoginUrl(), response);
  }

  /** Sends the browser to the identity provider with a LogoutRequest for the user. */
  public void sendSingleLogoutRequest(HttpServletResponse response, String username, Optional<String> sessionIndex,
      Optional<String> nameQualifier) throws MessageEncodingException {
    // An empty session index or name qualifier is passed on as is; the request generator decides
    // how to build the LogoutRequest without it.
    send(samlRequestGenerator.buildLogoutRequest(username, sessionIndex, nameQualifier), response);
  }

  public SAMLMessageContext extractSamlMessageContext(HttpServletRequest request)
      throws MessageDecodingException, org.opensaml.xml.security.SecurityException {
    return samlBindingAdapter.retrieveSamlMessage(request);
  }

  public void sendSuccessfulLogoutResponse(HttpServletResponse response, LogoutRequest logoutRequest)
      throws MessageEncodingException {
    // Both logout responses carry the ID of the request they answer and go to the configured
    // logout URL; the two methods differ only in the status the generator builds.
    send(samlResponseGenerator.buildSuccessfulLogoutResponse(logoutRequest.getID(), samlConfig.getIdpLogoutUrl()), response);
  }

  public void sendUnsuccessfulLogoutResponse(HttpServletResponse response, LogoutRequest logoutRequest)
      throws MessageEncodingException {
    send(samlResponseGenerator.buildUnsuccessfulLogoutResponse(logoutRequest.getID(), samlConfig.getIdpLogoutUrl()), response);
  }

  /** Sends a single logout message to the identity provider's logout address. */
  private void send(SignableSAMLObject message, HttpServletResponse response) throws MessageEncodingException {
    try {
      // Logout messages use the single logout service type; a metadata read failure is rethrown as
      // MessageEncodingException, so the public logout methods declare only that exception.
      send(message, SingleLogoutService.DEFAULT_ELEMENT_NAME, samlConfig.getIdpLogoutUrl(), response);
    } catch (MetadataProviderException e) {
      throw new MessageEncodingException("The identity provider's metadata could not be read", e);
    }
  }

  private void send(SignableSAMLObject message, QName serviceType, String location, HttpServletResponse response)
      throws MessageEncodingException, MetadataProviderException {
    // The endpoint's binding picks the encoder, and a binding with no entry in the encoder map
    // makes resolve throw IllegalArgumentException.
    Endpoint endpoint = messageEncoderResolver.resolveEndpoint(serviceType, location);
    samlBindingAdapter.sendSamlMessage(messageEncoderResolver.resolve(endpoint), message, endpoint,
        getSigningCredential(), response, samlConfig.getSpIdentity());
  }

  /** The service provider's key pair from its certificate store; null (unsigned) when none is set. */
  private Credential getSigningCredential() {
    List<X509Certificate> chain = samlConfig.getCertificateChain();
    // An empty chain skips the key lookup. Otherwise the first certificate of the chain is paired
    // with the private key, and a null credential means the message is sent without a signature.
    PrivateKey privateKey = chain.isEmpty() ? null : samlConfig.getSpPrivateKey();
    if (privateKey == null) {
      return null;
    }
    return SecurityHelper.getSimpleCredential(chain.get(0), privateKey);
  }
}
