package com.torneno.security.auth.saml.selfselection;

/** A sign-in choice on the identity-provider selection page: the provider's entity id and the label shown. */
public class SelfSelectionPageLink {
  private final String idpEntityId;
  private final String label;

  public SelfSelectionPageLink(String idpEntityId, String label) {
    this.idpEntityId = idpEntityId;
    this.label = label;
  }

  public String getIdpEntityId() {
    return idpEntityId;
  }

  public String getLabel() {
    return label;
  }
}
