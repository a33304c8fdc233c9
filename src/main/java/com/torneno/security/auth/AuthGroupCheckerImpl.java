/*
 * Answers whether a group UUID is referenced by any authentication configuration, reading each
 * configuration's group UUIDs with admin rights.
 */
package com.torneno.security.auth;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AuthGroupCheckerImpl implements AuthGroupChecker {
  private final List<AuthConfiguration> authConfigurations;

  public AuthGroupCheckerImpl (List<AuthConfiguration> authConfigurations) {
    this.authConfigurations = authConfigurations;
  }

  @Override
  public boolean isGroupUsedByAuth(String groupUuid) {
    // A null or empty UUID gives false without touching the configurations, and an empty list also
    // gives false. Otherwise anyMatch stops at the first configuration whose UUIDs contain the
    // group.
    return StringUtils.isNotEmpty(groupUuid) && authConfigurations.stream().anyMatch(authConfiguration ->
      SpringSecurityContextHelper.runAsAdmin(authConfiguration::getAllGroupUuids).contains(groupUuid));
  }
}
