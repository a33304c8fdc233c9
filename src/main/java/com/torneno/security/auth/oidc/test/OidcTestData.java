/*
 * Serializable holder for one OIDC test run: the settings under test, success and completion
 * flags, and a random registration id. The one-argument constructor starts a run as neither
 * completed nor successful.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.UUID;

class OidcTestData implements Serializable {
  private OidcSettings oidcSettings;
  private boolean success;
  private boolean isCompleted;
  private final String registrationId;

  OidcTestData(OidcSettings oidcSettings) {
    this(oidcSettings, false, false);
  }

  OidcTestData(OidcSettings oidcSettings, boolean success, boolean isCompleted) {
    // Guava throws IllegalArgumentException with this message when the settings are null.
    Preconditions.checkArgument(oidcSettings != null, "oidcSettings should not be null");
    this.oidcSettings = oidcSettings;
    this.success = success;
    this.isCompleted = isCompleted;
    // Gives each instance a fresh random UUID; being final, it stays fixed for that run.
    this.registrationId = UUID.randomUUID().toString();
  }

  public OidcSettings getOidcSettings() {
    return oidcSettings;
  }

  public boolean isCompleted() {
    return isCompleted;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getRegistrationId() {
    return registrationId;
  }
}
