/*
 * Outcome of a login attempt, each carrying the text written to the login CSV log.
 */
package com.torneno.security.auth;

public enum LoginStatus {

  FAILURE("Failed"),
  SUCCESS("Succeeded"),
  SESSION_LIMIT("Failed (Session Limit Reached)");

  private String displayName;

  private LoginStatus(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }

}
