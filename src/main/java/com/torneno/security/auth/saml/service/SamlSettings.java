package com.torneno.security.auth.saml.service;

/**
 * The name and description of a SAML identity provider, as the sign-in settings show it.
 */
public class SamlSettings {
  private final String friendlyName;
  private final String description;

  public SamlSettings(String friendlyName, String description) {
    this.friendlyName = friendlyName;
    this.description = description;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  public String getDescription() {
    return description;
  }
}
