package com.torneno.suiteapi.administration;

import com.torneno.ag.ExtendedUserProfileService;

/**
 * The administration console's permissions for the user of the service context: system
 * administrators may view it.
 */
public class AdministrationService {
  private final ExtendedUserProfileService userProfileService;

  public AdministrationService(ExtendedUserProfileService userProfileService) {
    this.userProfileService = userProfileService;
  }

  public AdminConsolePermissions getPermissionsForAdminConsole() {
    return new AdminConsolePermissions(userProfileService.isSystemAdministrator());
  }
}
