/*
 * Runs at start to bring the directory to a usable state. In a first transaction it adds each
 * system group whose UUID is missing and checks whether any user exists. Only when the user table
 * is empty does it create the administrator through the directory service, then, in a second
 * transaction, add that user to the administrators group. On later starts, with groups and users
 * present, it changes nothing.
 */
package com.torneno.ag.util;

import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.security.SecurityConstants;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.user.Group;
import com.torneno.security.user.User;
import com.torneno.security.user.persistence.GroupDao;
import com.torneno.security.user.persistence.UserDao;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.personalization.DirectoryService;

import org.apache.log4j.Logger;

/**
 * At start: creates the system groups (one per {@link SystemRole}, and the system administrators)
 * that are missing and, when the directory holds no user at all, the first administrator with the
 * default password, a member of the system administrators group.
 */
public class FirstAdministrator {
  private static final Logger LOG = Logger.getLogger(FirstAdministrator.class);

  private final DataSourceManager dsm;

  public FirstAdministrator(DataSourceManager dsm) {
    this.dsm = dsm;
  }

  public void createIfNoUser() {
    GroupDao groupDao = dsm.getDao(GroupDao.class, null);
    UserDao userDao = dsm.getDao(UserDao.class, null);
    boolean noUser;
    dsm.beginTransaction();
    try {
      // The administrators group must exist before the second transaction, which reads it by UUID
      // and adds the new user without a null check.
      ensureGroup(groupDao, GroupService.SYSTEM_ADMINISTRATORS_GROUP_UUID, "System Administrators");
      for (SystemRole role : SystemRole.values()) {
        ensureGroup(groupDao, role.getGroupUuid(), role.getName());
      }
      // The user check comes after the groups are ensured, so groups are created even when users
      // already exist.
      noUser = userDao.getAll().isEmpty();
      dsm.commitTransaction();
    } finally {
      dsm.rollbackTransaction();
    }
    if (!noUser) {
      return;
    }
    DirectoryService directory = new DirectoryService(ServiceContextFactory.getAdministratorServiceContext(), dsm);
    UserProfile admin = new UserProfile();
    admin.setUsername(SecurityConstants.ADMIN_USERNAME);
    admin.setUuid(SecurityConstants.ADMIN_UUID);
    admin.setFirstName(SecurityConstants.ADMIN_USERNAME);
    admin.setLastName("");
    admin.setPassword(SecurityConstants.ADMIN_DEFAULT_PASSWORD);
    // The user is created before the second transaction because it looks the new user up by
    // username to add it to the group.
    directory.createUser(admin);
    dsm.beginTransaction();
    try {
      Group admins = groupDao.getByUuid(GroupService.SYSTEM_ADMINISTRATORS_GROUP_UUID);
      User user = userDao.getByUsername(SecurityConstants.ADMIN_USERNAME);
      admins.getMembers().add(user);
      groupDao.update(admins);
      dsm.commitTransaction();
    } finally {
      dsm.rollbackTransaction();
    }
    LOG.warn("Created the first administrator '" + SecurityConstants.ADMIN_USERNAME
        + "' with the default password.");
  }

  private static void ensureGroup(GroupDao groupDao, String uuid, String name) {
    // Lookup by UUID makes each run idempotent: an existing group, even with another name, is left
    // as it is.
    if (groupDao.getByUuid(uuid) == null) {
      Group group = new Group(uuid);
      group.setName(name);
      groupDao.create(group);
    }
  }
}
