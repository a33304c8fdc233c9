/*
 * Adapts the user services to the inbound-auth user interface. Each lookup runs with admin rights,
 * and any exception, checked or runtime, is wrapped in InboundAuthenticationException so callers
 * handle one type.
 */
package com.torneno.security.auth;

import com.torneno.ag.ExtendedUserService;
import com.torneno.exceptions.InboundAuthenticationException;
import com.torneno.security.user.service.UserService;

public class UserServiceAdapter implements InboundAuthUserService {
  private final UserService userService;
  private final ExtendedUserService extendedUserService;

  public UserServiceAdapter(UserService userService, ExtendedUserService extendedUserService) {
    this.userService = userService;
    this.extendedUserService = extendedUserService;
  }

  @Override
  public String getUsernameFromId(long userId) throws InboundAuthenticationException {
    try {
      return SpringSecurityContextHelper.runAsAdminWithException(() -> userService.getUsernameFromId(userId));
    } catch (Exception e) {
      throw new InboundAuthenticationException(e);
    }
  }

  @Override
  public boolean isDeactivated(String username) throws InboundAuthenticationException {
    try {
      // If the lookup throws, the catch below rethrows it wrapped rather than returning false.
      int activeStatus = SpringSecurityContextHelper.runAsAdminWithException(() -> extendedUserService.getUser(username).getStatus());
      // Status 0 counts as deactivated, and any other value, for example 1, counts as not
      // deactivated.
      return 0 == activeStatus;
    } catch (Exception e) {
      throw new InboundAuthenticationException(e);
    }
  }

}
