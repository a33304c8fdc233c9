package com.torneno.security.auth.activity;

import com.torneno.security.auth.AppianLoginContext;

/**
 * The login context of a user who signed in with the platform's own sign-in (not through SSO).
 */
public class DefaultAppianLoginContext implements AppianLoginContext {
  private static final long serialVersionUID = 1L;

  @Override
  public boolean isUserLoggedInThroughSSO() {
    return false;
  }

  @Override
  public String getFriendlyName() {
    return "Password";
  }
}
