/*
 * Adapts the group helper and the extended group service to the inbound-auth group interface,
 * adding service-account checks that use a group id fixed at construction. Plain membership checks
 * go straight to the helper. The service-account variant passes the stored id and turns an
 * invalid-group error into a runtime exception, since the caller cannot supply another group.
 * Member counts come from the extended group service. A user's member groups are read from cached
 * credentials while running as that user.
 */
package com.torneno.security.auth;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.exceptions.InboundAuthenticationRuntimeException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupServiceHelperAdapter implements InboundAuthGroupServiceHelper {
  private final ExtendedGroupService extendedGroupService;
  private final GroupServiceHelper groupServiceHelper;
  private final Long serviceAccountGroupId;
  private static final Logger LOG = LoggerFactory.getLogger(GroupServiceHelperAdapter.class);

  public GroupServiceHelperAdapter(ExtendedGroupService extendedGroupService, GroupServiceHelper groupServiceHelper, Long serviceAccountGroupId) {
    this.extendedGroupService = extendedGroupService;
    this.groupServiceHelper = groupServiceHelper;
    this.serviceAccountGroupId = serviceAccountGroupId;
  }

  @Override
  public boolean isUserMemberOfGroup(String username, Long authGroupId, boolean checkLowercase)
    throws InvalidGroupException, InvalidUserException, InboundAuthenticationRuntimeException {
    return groupServiceHelper.isUserMemberOfGroup(username, authGroupId, checkLowercase);
  }

  @Override
  public boolean isUserMemberOfServiceAccountGroup(String username, boolean checkLowercase)
    throws InvalidUserException, InboundAuthenticationRuntimeException {
    try {
      // The checkLowercase flag is forwarded unchanged, so its effect is left to the group helper.
      return isUserMemberOfGroup(username, serviceAccountGroupId, checkLowercase);
    } catch (InvalidGroupException e) {
      LOG.error("Invalid group {} was passed in", serviceAccountGroupId);
      // The invalid-group exception is kept as the cause, so the underlying failure stays visible
      // to whoever catches this.
      throw new InboundAuthenticationRuntimeException(e);
    }
  }

  @Override
  public int getServiceAccountGroupMemberCount() throws InvalidGroupException, PrivilegeException {
    // This call does not switch to admin, so it runs with the current caller's privileges and may
    // raise PrivilegeException.
    return extendedGroupService.getMemberUserCount(serviceAccountGroupId);
  }

  @Override
  public Set<Long> getMemberGroups(String username) {
    // Runs as the given user so that the cached credentials are that user's
    return SpringSecurityContextHelper.runAs(username,
      () -> extendedGroupService.getCachedCredentials().getMemberGroups());
  }
}
