package com.torneno.security.auth;

/**
 * INVALID means no such user, distinct from NOT_A_SERVICE_ACCOUNT for an existing user.
 */
public enum ServiceAccountStatus {
  /**
   * The user is a valid service account.
   */
  VALID,

  /**
   * The user has been deactivated.
   */
  INACTIVE,

  /**
   * The user is not a service account.
   */
  NOT_A_SERVICE_ACCOUNT,

  /**
   * The user id passed does not exist.
   */
  INVALID
}
