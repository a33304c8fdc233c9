package com.torneno.ag;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.suiteapi.personalization.UserProfileService;

/**
 * Profile checks for the user of the service context.
 */
public interface ExtendedUserProfileService extends UserProfileService {
  /** True when the context's user is a system administrator. */
  boolean isSystemAdministrator();

  /** Throws when the context's user may not see the user. */
  void canViewUser(String username) throws InsufficientPrivilegesException;

  /** Throws when the context's user may not edit the user (only the user or a system administrator may). */
  void canEditUser(String username) throws InsufficientPrivilegesException;
}
