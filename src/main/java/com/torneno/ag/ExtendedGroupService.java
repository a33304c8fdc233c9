package com.torneno.ag;

import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.personalization.GroupService;

public interface ExtendedGroupService extends GroupService {
  /** True when the context's user administers collaboration (a system administrator). */
  boolean isUserCollabAdmin();

  int getMemberUserCount(Long groupId) throws InvalidGroupException, PrivilegeException;
}
