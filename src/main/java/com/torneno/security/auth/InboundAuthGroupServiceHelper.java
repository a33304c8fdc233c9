package com.torneno.security.auth;

import com.torneno.exceptions.InboundAuthenticationRuntimeException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.Set;

/**
 * Group membership lookups for inbound authentication; several declare the unchecked
 * InboundAuthenticationRuntimeException, which callers are not forced to catch.
 */
public interface InboundAuthGroupServiceHelper {
  /**
   * Checks if a user is a member of a group, optionally searching recursively.
   * @param groupId the Long ID of the group to check
   * @param username the username of our user we want to check
   * @param isRecursive whether the search should be recursive or not
   * @return boolean indicating whether the user is a member of the group
   */
  boolean isUserMemberOfGroup(String username, Long groupId, boolean isRecursive) throws InvalidGroupException, InvalidUserException, InboundAuthenticationRuntimeException;

  /**
   * Returns true if the user is a member of the service account group
   * @param username the username to check
   * @param isRecursive whether the search should be recursive or not
   * @return whether or not the user is a member of the service account group
   */
  boolean isUserMemberOfServiceAccountGroup(String username, boolean isRecursive) throws InboundAuthenticationRuntimeException, InvalidUserException;

  /**
   * Get a count of how many members are in the service account group.
   *
   * @return the number of members in the service account group
   */
  int getServiceAccountGroupMemberCount() throws InvalidGroupException, PrivilegeException;

  /**
   * Gets the member groups of the given username
   *
   * @param username the username to check
   * @return the set of member group ids
   */
  Set<Long> getMemberGroups(String username);
}
