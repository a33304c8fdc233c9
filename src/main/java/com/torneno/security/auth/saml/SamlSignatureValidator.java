/*
 * Checks that a SAML object carries a signature made with a key trusted for the given identity
 * provider. verifyMessageSignature first checks the signature's structure against the SAML
 * signature profile. It then calls checkSignature, which asks the trust engine to validate the
 * signature against credentials matching the IdP entity ID. Every failure surfaces as
 * SecurityPolicyException.
 */
package com.torneno.security.auth.saml;

import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.security.MetadataCriteria;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.ws.security.SecurityPolicyException;
import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.criteria.EntityIDCriteria;
import org.opensaml.xml.security.criteria.KeyAlgorithmCriteria;
import org.opensaml.xml.security.criteria.UsageCriteria;
import org.opensaml.xml.signature.impl.ExplicitKeySignatureTrustEngine;
import org.opensaml.xml.validation.ValidationException;

public class SamlSignatureValidator {

  /**
   * Validates the signature cryptographically, using only trusted credentials that match the
   * criteria built in checkSignature.
   */
  private final ExplicitKeySignatureTrustEngine explicitKeySignatureTrustEngine;
  private final SAMLSignatureProfileValidator samlSignatureProfileValidator;

  public SamlSignatureValidator(
      SAMLSignatureProfileValidator samlSignatureProfileValidator,
      ExplicitKeySignatureTrustEngine explicitKeySignatureTrustEngine) {
    this.samlSignatureProfileValidator = samlSignatureProfileValidator;
    this.explicitKeySignatureTrustEngine = explicitKeySignatureTrustEngine;
  }

  public void verifyMessageSignature(String idpEntityId, SignableSAMLObject samlMessage) throws SecurityPolicyException {
    try {
      this.samlSignatureProfileValidator.validate(samlMessage.getSignature());
    } catch (ValidationException e) {
      throw new SecurityPolicyException("Signature did not conform to SAML Signature profile", e);
    }

    checkSignature(idpEntityId, samlMessage);
  }

  public void checkSignature(String idpEntityId, SignableSAMLObject samlObject) throws SecurityPolicyException {
    if (!samlObject.isSigned()) {
      throw new SecurityPolicyException("SAML Object was not signed");
    }

    final CriteriaSet criteriaSet = new CriteriaSet();

    // EntityIDCriteria rejects an unusable entity ID with IllegalArgumentException; it is rethrown
    // as SecurityPolicyException so callers handle a single exception type.
    try {
      criteriaSet.add(new EntityIDCriteria(idpEntityId));
    } catch (IllegalArgumentException e) {
      throw new SecurityPolicyException("Could not retrieve IdP Entity ID", e);
    }

    // Together these criteria narrow the trusted keys to RSA signing keys published in this
    // entity's SAML 2.0 IDPSSODescriptor.
    criteriaSet.add(new UsageCriteria(UsageType.SIGNING));
    criteriaSet.add(new KeyAlgorithmCriteria("RSA"));
    criteriaSet.add(
        new MetadataCriteria(IDPSSODescriptor.DEFAULT_ELEMENT_NAME, "urn:oasis:names:tc:SAML:2.0:protocol"));

    try {
      // A false result covers both a bad signature and the absence of any trusted key; a
      // SecurityException means the evaluation itself failed.
      if (!explicitKeySignatureTrustEngine.validate(samlObject.getSignature(), criteriaSet)) {
        throw new SecurityPolicyException("Signature was either invalid or signing key could not be established as trusted");
      }
    } catch (org.opensaml.xml.security.SecurityException se) {
      throw new SecurityPolicyException("Error evaluating the signature", se);
    }
  }

}
