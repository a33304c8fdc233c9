/*
 * Checks inbound SAML messages against the configured security policy rules and the configured IdP
 * entity ID. Login responses go through getTrustedAssertionFromMessage. It runs the rules plus
 * status and issuer checks, verifies the response signature when one is present, and picks the
 * first assertion that has authentication statements. It then requires that the response or that
 * assertion be signed. Logout requests go through validateLogoutRequest, which runs the same rule
 * pass and then verifies the message signature unconditionally. Every failure surfaces as an
 * exception rather than a return value.
 */
package com.torneno.security.auth.saml;

import com.torneno.security.auth.saml.exception.AssertionFailedException;
import com.torneno.security.auth.saml.exception.IdpEntityMismatchException;
import com.torneno.security.auth.saml.exception.NoTrustedAssertionException;
import com.torneno.security.auth.saml.exception.SecurityPolicyViolatedException;
import com.torneno.suite.cfg.SamlConfiguration;
import com.google.common.annotations.VisibleForTesting;

import java.util.Iterator;

import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.binding.SAMLMessageContext;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.ws.security.SecurityPolicy;
import org.opensaml.ws.security.SecurityPolicyException;
import org.opensaml.ws.security.SecurityPolicyRule;
import org.opensaml.xml.XMLObject;

/**
 * Verifies the authenticity and integrity of SAML messages
 */
public class SamlMessageValidator {
  private final SecurityPolicy securityPolicy;
  private final SamlConfiguration samlConfig;
  private final SamlSignatureValidator samlSignatureValidator;

  public SamlMessageValidator(SecurityPolicy securityPolicy, SamlConfiguration samlConfig, SamlSignatureValidator samlSignatureValidator) {
    this.securityPolicy = securityPolicy;
    this.samlConfig = samlConfig;
    this.samlSignatureValidator = samlSignatureValidator;
  }

  /**
   * Verifies the context satisfies all of the {@code SecurityPolicyRules} and if so
   * extracts a trusted {@code Assertion}. Verifies the signature(s) based on the configured IDP
   * certificate.
   *
   * @param messageContext to extract assertions from
   * @return the first assertion with authentication statements that passed validation
   */
  public Assertion getTrustedAssertionFromMessage(SAMLMessageContext messageContext)
      throws SecurityPolicyException {
    // Rejects a message that is not a signable Response before any policy rule runs.
    if (!(messageContext.getInboundMessage() instanceof Response)) {
      throw new SecurityPolicyException("Inbound Message is not a SAML Response");
    }
    // The rules and the issuer and status checks run before any signature is examined, so a wrong
    // issuer or a non-success status fails first.
    executeSecurityPolicyRules(messageContext);

    Response samlMessage = (Response) messageContext.getInboundMessage();
    if (samlMessage.isSigned()) {
      samlSignatureValidator.verifyMessageSignature(samlConfig.getIdpEntityId(), samlMessage);
    }
    Assertion trustedAssertion = getTrustedAssertion(samlMessage);

    // Either the response or the chosen assertion must be signed. An unsigned response with a
    // signed assertion passes, a signed response with an unsigned assertion passes, and both
    // unsigned throws.
    if (trustedAssertion == null) {
      throw new NoTrustedAssertionException("SAML Response didn't contain an assertion which passed validation");
    } else if (!trustedAssertion.isSigned() && !samlMessage.isSigned()) {
      throw new SecurityPolicyException("Message did not contain any signed objects.");
    }
    return trustedAssertion;
  }

  @VisibleForTesting
  public void executeSecurityPolicyRules(SAMLMessageContext samlMessageContext) {
    try {
      // Rules run in the policy's order; the first failing rule ends the loop, and its exception
      // is wrapped in SecurityPolicyViolatedException.
      for (SecurityPolicyRule rule : securityPolicy.getPolicyRules()) {
        rule.evaluate(samlMessageContext);
      }
    } catch (SecurityPolicyException ex) {
      throw new SecurityPolicyViolatedException("SAML Message context failed security policy rule check", ex);
    }

    XMLObject inboundMessage = samlMessageContext.getInboundMessage();
    // Requests such as LogoutRequest get only the issuer check; a Response must also carry a
    // success status. Messages of any other type pass on the policy rules alone.
    if (inboundMessage instanceof RequestAbstractType) {
      verifyIssuer(((RequestAbstractType) inboundMessage).getIssuer());
    } else if (inboundMessage instanceof Response) {
      verifyStatus(((Response) inboundMessage).getStatus());
      verifyIssuer(((Response) inboundMessage).getIssuer());
    }
  }

  private void verifyStatus(Status statusCode) {
    if (!StatusCode.SUCCESS_URI.equals(statusCode.getStatusCode().getValue())) {
      throw new AssertionFailedException("SAML Response status code was " + statusCode);
    }
  }

  public void verifyIssuer(Issuer issuer) {
    String configuredEntityId = samlConfig.getIdpEntityId();
    // The match is exact and case-sensitive against the configured entity ID.
    if (!issuer.getValue().equals(configuredEntityId)) {
      throw new IdpEntityMismatchException("SAML Issuer did not match configured IdP entity Id. Expected " + configuredEntityId + ", received " + issuer.getValue());
    }
  }

  public void validateLogoutRequest(SAMLMessageContext samlMessageContext) throws SecurityPolicyException {
    executeSecurityPolicyRules(samlMessageContext);
    // The inbound message is cast to a signable object, and its signature is verified whether or
    // not isSigned would report it as signed, unlike the Response path.
    samlSignatureValidator.verifyMessageSignature(samlConfig.getIdpEntityId(), ((SignableSAMLObject) samlMessageContext.getInboundSAMLMessage()));
  }

  private Assertion getTrustedAssertion(Response response) throws SecurityPolicyException {
    Assertion trustedAssertion = null;

    Iterator<Assertion> assertions = response.getAssertions().iterator();
    // Stops at the first assertion with authentication statements, so later assertions are never
    // checked. Assertions without statements are skipped without an issuer check. If none qualify,
    // null is returned and the caller turns it into NoTrustedAssertionException.
    while(trustedAssertion==null && assertions.hasNext()){
      Assertion assertion = assertions.next();
      if(!assertion.getAuthnStatements().isEmpty()) {
        verifyIssuer(assertion.getIssuer());
        // An unsigned assertion is still accepted here; the caller then requires the enclosing
        // response to be signed.
        if (assertion.isSigned()) {
          samlSignatureValidator.checkSignature(samlConfig.getIdpEntityId(), assertion);
        }
        trustedAssertion = assertion;
      }
    }
    return trustedAssertion;
  }
}
