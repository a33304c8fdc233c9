package com.torneno.ag.util;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.UserProfile;

public final class Utilities {
  private Utilities() {
  }

  /**
   * The groups of the signed-in user. The directory has no group administrators apart from the
   * system administrators, so a system administrator administers the groups they belong to and others administer none.
   */
  public static ActivatedGroups activateUserSessionsInProcessServers(ServiceContext sc, UserProfile user) {
    GroupService groupService = ServiceLocator.getGroupService(sc);
    Long[] memGroupIds = groupService.getMyGroupIds();
    Long[] adminGroupIds = UserProfile.USER_TYPE_SYS_ADMIN.equals(user.getUserTypeId()) ? memGroupIds : new Long[0];
    return new ActivatedGroups(memGroupIds, adminGroupIds);
  }

  /** Tells the discussion forums that a user was created. */
  public static void userCreationNotifications(String username, ServiceContext sc) {
    ServiceLocator.getDiscussionMetadataCoreService(sc).notifyUserCreation(username);
  }

  public static class ActivatedGroups {
    private final Long[] memGroupIds;
    private final Long[] adminGroupIds;

    public ActivatedGroups(Long[] memGroupIds, Long[] adminGroupIds) {
      this.memGroupIds = memGroupIds;
      this.adminGroupIds = adminGroupIds;
    }

    public Long[] getMemGroupIds() {
      return memGroupIds;
    }

    public Long[] getAdminGroupIds() {
      return adminGroupIds;
    }
  }
}
