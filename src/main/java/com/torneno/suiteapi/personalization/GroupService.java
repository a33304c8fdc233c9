package com.torneno.suiteapi.personalization;

import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;

/**
 * Groups and their member users, for the user of the service context.
 */
public interface GroupService {
  /** The uuid of the group whose members are system administrators. */
  String SYSTEM_ADMINISTRATORS_GROUP_UUID = "SYSTEM_GROUP_ADMINISTRATORS";

  /** The ids of the groups the context's user belongs to. */
  Long[] getMyGroupIds();

  boolean isUserMember(String username, Long groupId) throws InvalidGroupException, InvalidUserException;

  void addMemberUser(String username, Long groupId) throws InvalidGroupException, InvalidUserException;

  String getGroupName(Long groupId) throws InvalidGroupException;

  String[] getGroupNames(Long[] groupIds) throws InvalidGroupException;

  /** The group memberships of the context's user. */
  CachedCredentials getCachedCredentials();
}
