package com.torneno.security.auth;

/**
 * Reports whether any authentication method depends on a group, identified by UUID.
 */
public interface AuthGroupChecker {
  //This is an AE property
  String AUTH_GROUP_DELETE_PREVENTION_SSO_TOGGLE_KEY = "ae.iam.auth-group-delete-prevent-sso";

  /**
   * Checks if a group is being used by Appian (any form of auth: basic, saml, etc)
   * @param groupUuid
   * @return true  if group is being used by Appian, false otherwise
   */
  boolean isGroupUsedByAuth(String groupUuid);
}
