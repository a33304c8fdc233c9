package com.torneno.suiteapi.security.auth;

/**
 * Whether a user's password may be used as it is, or must be replaced at sign-in.
 */
public enum PasswordStatus {
  NORMAL(false),
  /** A temporary password (such as the first administrator's default one): a new one must be set. */
  TEMPORARY(true);

  private final boolean forceSetPassword;

  PasswordStatus(boolean forceSetPassword) {
    this.forceSetPassword = forceSetPassword;
  }

  public boolean isForceSetPassword() {
    return forceSetPassword;
  }
}
