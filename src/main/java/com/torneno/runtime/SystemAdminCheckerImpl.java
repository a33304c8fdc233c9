/*
 * Guards inbound-authentication functions: check() returns normally when the profile service
 * reports a system administrator, and otherwise throws a runtime exception carrying the
 * insufficient-privileges error code.
 */
package com.torneno.runtime;

import com.torneno.ag.ExtendedUserProfileService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class SystemAdminCheckerImpl implements SystemAdminChecker {

  private final ExtendedUserProfileService extendedUserProfileService;

  public SystemAdminCheckerImpl(ExtendedUserProfileService extendedUserProfileService) {
    this.extendedUserProfileService = extendedUserProfileService;
  }

  @Override
  public void check() {
    // The profile service decides whose profile is checked, because no user is passed in.
    if (!extendedUserProfileService.isSystemAdministrator()) {
      throw new AppianRuntimeException(ErrorCode.INBOUND_AUTHENTICATION_FUNCTION_INSUFFICIENT_PRIVILEGES);
    }
  }
}
