/*
 * Reads and changes users and groups through the UserDao and GroupDao of one data source manager.
 * It acts for the user of a service context or, with no context, for the user Spring Security has
 * signed in on the thread. Public operations wrap their DAO work in inTx or inTxChecked, which
 * join a transaction already open on the manager or else run their own. Membership is found by
 * scanning group member lists. A user is a system administrator when they belong to the group with
 * SYSTEM_ADMINISTRATORS_GROUP_UUID. The acting user's group ids and uuids come from
 * GroupServiceJavaImpl's credential cache.
 */
package com.torneno.suiteapi.personalization;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.ExtendedUserProfileService;
import com.torneno.ag.ExtendedUserService;
import com.torneno.ag.GroupServiceJavaImpl;
import com.torneno.ag.security.PasswordConfig;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.user.Group;
import com.torneno.security.user.User;
import com.torneno.security.user.persistence.GroupDao;
import com.torneno.security.user.persistence.UserDao;
import com.torneno.services.ContextSensitiveService;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The user and group directory, kept in the database as {@link User} and {@link Group} rows, seen
 * by the user of one service context. Each call runs in its own transaction, or joins the one the
 * data source manager already has open on this thread.
 */
public class DirectoryService implements ExtendedUserProfileService, ExtendedGroupService, ExtendedUserService,
    ContextSensitiveService {
  private static final Logger LOG = Logger.getLogger(DirectoryService.class);

  /**
   * When null, sc() looks up the user from the thread's authentication on every call.
   */
  private final ServiceContext sc;
  private final DataSourceManager dsm;
  /**
   * Passed to every DAO the manager hands out.
   */
  private final SecurityContextProvider scp = SpringSecurityContextHelper.getSecurityContextProvider();

  public DirectoryService(ServiceContext sc) {
    // Uses the primary database's manager from DataConfiguration.
    this(sc, primaryDataSourceManager());
  }

  /** A null context: acts for the user signed in on the calling thread (Spring Security's authentication). */
  public DirectoryService(ServiceContext sc, DataSourceManager dsm) {
    this.sc = sc;
    this.dsm = dsm;
  }

  private ServiceContext sc() {
    // Without a context, each call builds a fresh one for the name of the current Authentication.
    // With no authentication it throws IllegalStateException, so calls that need the acting user
    // fail when nobody is signed in.
    if (sc != null) { return sc; }
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    if (auth == null) { throw new IllegalStateException("No user is signed in."); }
    return ServiceContextFactory.getServiceContext(auth.getName());
  }

  public static DataSourceManager primaryDataSourceManager() {
    return ConfigurationFactory.getConfiguration(DataConfiguration.class).getPrimaryDataSourceManager();
  }

  /**
   * beginTransaction's result tells whether this call owns the transaction. Only the owner commits
   * or rolls back; otherwise the work runs inside the surrounding transaction.
   */
  private <T> T inTx(Supplier<T> work) {
    boolean startedTx = dsm.beginTransaction();
    try {
      T result = work.get();
      if (startedTx) { dsm.commitTransaction(); }
      return result;
    } finally {
      // When work throws, only a transaction this call began is rolled back. A joined transaction
      // is left for its owner to end.
      if (startedTx) { dsm.rollbackTransaction(); }
    }
  }

  private UserDao userDao() {
    return dsm.getDao(UserDao.class, scp);
  }

  private GroupDao groupDao() {
    return dsm.getDao(GroupDao.class, scp);
  }

  private User findUser(String username) {
    // A null username fails like an unknown one, with InvalidUserException, without querying the
    // DAO.
    User user = username == null ? null : userDao().getByUsername(username);
    if (user == null) { throw new InvalidUserException("No such user: " + username); }
    return user;
  }

  private Group findGroup(Long groupId) throws InvalidGroupException {
    // A null id fails like an unknown one, with InvalidGroupException.
    Group group = groupId == null ? null : groupDao().get(groupId);
    if (group == null) { throw new InvalidGroupException("No such group: " + groupId); }
    return group;
  }

  private static boolean isMember(Group group, User user) {
    // Compares ids rather than object references, so a User loaded apart from the group's member
    // list still matches.
    for (User member : group.getMembers()) {
      if (member.getId().equals(user.getId())) { return true; }
    }
    return false;
  }

  private List<Group> groupsOf(User user) {
    // Loads every group and drops those the user is not in, so the cost grows with the number of
    // groups times their members.
    List<Group> groups = new ArrayList<>(groupDao().getAll());
    groups.removeIf(g -> !isMember(g, user));
    return groups;
  }

  private boolean isSysAdmin(User user) {
    // When no group has that uuid the result is false, so nobody counts as an administrator.
    Group admins = groupDao().getByUuid(SYSTEM_ADMINISTRATORS_GROUP_UUID);
    return admins != null && isMember(admins, user);
  }

  // --- users

  @Override
  public String createUser(UserProfile profile) {
    return inTx(() -> {
      // A taken username throws IllegalArgumentException before anything is created.
      if (userDao().getByUsername(profile.getUsername()) != null) {
        throw new IllegalArgumentException("The user already exists: " + profile.getUsername());
      }
      User user = new User(profile.getUsername());
      // Keeps a supplied uuid, otherwise generates a random one.
      user.setUuid(profile.getUuid() != null ? profile.getUuid() : UUID.randomUUID().toString());
      user.setFirstName(profile.getFirstName());
      user.setLastName(profile.getLastName());
      user.setEmail(profile.getEmail());
      user.setStatus(profile.getStatus());
      // Without a password no hash is set. The hash comes from the verifier that PasswordConfig
      // builds for the acting context.
      if (profile.getPassword() != null) {
        user.setPasswordHash(new PasswordConfig().createPasswordVerifier(sc()).hashPassword(profile.getPassword().toCharArray()));
      }
      userDao().create(user);
      return user.getUsername();
    });
  }

  @Override
  public UserProfile getUser(String username) throws InvalidUserException {
    return inTx(() -> {
      User user = findUser(username);
      UserProfile profile = new UserProfile();
      profile.setId(user.getId());
      profile.setUuid(user.getUuid());
      profile.setUsername(user.getUsername());
      profile.setFirstName(user.getFirstName());
      profile.setLastName(user.getLastName());
      profile.setEmail(user.getEmail());
      profile.setStatus(user.getStatus());
      // For example, a user in the administrators group gets USER_TYPE_SYS_ADMIN; any other user
      // gets USER_TYPE_BASIC.
      profile.setUserTypeId(isSysAdmin(user) ? UserProfile.USER_TYPE_SYS_ADMIN : UserProfile.USER_TYPE_BASIC);
      return profile;
    });
  }

  @Override
  public void updateUser(UserProfile profile) throws InvalidUserException {
    inTx(() -> {
      // Only the names and email are written; status, uuid and password hash keep their stored
      // values. The username only locates the row.
      User user = findUser(profile.getUsername());
      user.setFirstName(profile.getFirstName());
      user.setLastName(profile.getLastName());
      user.setEmail(profile.getEmail());
      userDao().update(user);
      return null;
    });
  }

  /** The stored user row (with its password hash), or InvalidUserException. */
  public User getStoredUser(String username) throws InvalidUserException {
    // Returns the entity itself, unlike getUser, which returns a copied profile.
    return inTx(() -> findUser(username));
  }

  @Override
  public void loginAttempt(String username, boolean success) {
    // Only logs; this method keeps no counter or lockout.
    LOG.info("Sign-in attempt of " + username + (success ? " succeeded" : " failed"));
  }

  @Override
  public boolean isSystemAdministrator() {
    // Tests the acting user. If that name has no user row, it throws InvalidUserException.
    return inTx(() -> isSysAdmin(findUser(sc().getName())));
  }

  @Override
  public void canViewUser(String username) throws InsufficientPrivilegesException {
    // Only checks that the user exists. An unknown user gives InvalidUserException, never a
    // privilege error.
    inTx(() -> findUser(username));
  }

  @Override
  public void canEditUser(String username) throws InsufficientPrivilegesException {
    canViewUser(username);
    // A user may edit their own user; editing anyone else needs system-administrator membership.
    // For example, user A editing user B without that membership is refused.
    if (!sc().getName().equals(username) && !isSystemAdministrator()) {
      throw new InsufficientPrivilegesException(sc().getName(), username, ErrorCode.AUTHZ_INSUFFICIENT_PRIVILEGES,
          new Object[] {sc().getName(), username});
    }
  }

  // --- groups

  @Override
  public Long[] getMyGroupIds() {
    // Reads the cached credentials, not a fresh query.
    return getCachedCredentials().getMemberGroups().toArray(new Long[0]);
  }

  @Override
  public boolean isUserMember(String username, Long groupId) throws InvalidGroupException, InvalidUserException {
    // The group is looked up first, so an unknown group is reported even if the user is also
    // unknown.
    return inTxChecked(() -> isMember(findGroup(groupId), findUser(username)));
  }

  @Override
  public void addMemberUser(String username, Long groupId) throws InvalidGroupException, InvalidUserException {
    inTxChecked(() -> {
      Group group = findGroup(groupId);
      User user = findUser(username);
      // Adds only when the user is not already a member, so repeating the call changes nothing.
      if (!isMember(group, user)) {
        group.getMembers().add(user);
        groupDao().update(group);
      }
      return null;
    });
    // Runs after the transaction block, whether or not a member was added.
    GroupServiceJavaImpl.clearCacheEntry(username);
  }

  @Override
  public String getGroupName(Long groupId) throws InvalidGroupException {
    return inTxChecked(() -> findGroup(groupId).getName());
  }

  @Override
  public String[] getGroupNames(Long[] groupIds) throws InvalidGroupException {
    // Each id runs in its own transaction and names keep the order of the ids. The first unknown
    // id throws, and no names are returned.
    String[] names = new String[groupIds.length];
    for (int i = 0; i < groupIds.length; i++) {
      names[i] = getGroupName(groupIds[i]);
    }
    return names;
  }

  @Override
  public CachedCredentials getCachedCredentials() {
    String username = sc().getName();
    // The loader runs in its own transaction, and only when GroupServiceJavaImpl invokes it.
    // Insertion-ordered sets keep the groups in the DAO's order.
    return GroupServiceJavaImpl.getCachedCredentials(username, () -> inTx(() -> {
      Set<Long> ids = new LinkedHashSet<>();
      Set<String> uuids = new LinkedHashSet<>();
      for (Group g : groupsOf(findUser(username))) {
        ids.add(g.getId());
        uuids.add(g.getUuid());
      }
      return new CachedCredentials(ids, uuids);
    }));
  }

  @Override
  public boolean isUserCollabAdmin() {
    // Same test as isSystemAdministrator.
    return isSystemAdministrator();
  }

  @Override
  public int getMemberUserCount(Long groupId) throws InvalidGroupException {
    // Counts the entries in the group's stored member list.
    return inTxChecked(() -> findGroup(groupId).getMembers().size());
  }

  /**
   * Supplier cannot throw checked exceptions, so this variant lets InvalidGroupException out.
   * InvalidUserException is unchecked and passes through either way.
   */
  private interface GroupWork<T> {
    T get() throws InvalidGroupException;
  }

  /**
   * Follows the same ownership rule for commit and rollback as inTx.
   */
  private <T> T inTxChecked(GroupWork<T> work) throws InvalidGroupException {
    boolean startedTx = dsm.beginTransaction();
    try {
      T result = work.get();
      if (startedTx) { dsm.commitTransaction(); }
      return result;
    } finally {
      if (startedTx) { dsm.rollbackTransaction(); }
    }
  }
}
