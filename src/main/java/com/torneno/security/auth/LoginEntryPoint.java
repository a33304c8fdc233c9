package com.torneno.security.auth;

import java.io.Serializable;

/**
 * The way a sign-in reached the platform; recorded in {@link AuthenticationDetails} and written to the
 * login audit log by its display name.
 */
public enum LoginEntryPoint implements Serializable {
  PORTAL("Portal"),
  WEB_API("Web API"),
  REMEMBER_ME("Remember Me");

  private final String displayName;

  LoginEntryPoint(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }
}
