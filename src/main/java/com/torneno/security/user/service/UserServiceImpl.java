/*
 * Looks up, creates, updates and deletes user rows and the follow links between users, each
 * through a DAO obtained from the data-source manager with the current security context. Most
 * methods wrap their DAO calls in beginTransaction, commit and a rollback in finally, which runs
 * after a commit too. Methods that keep the boolean from beginTransaction commit and roll back
 * only when they started the transaction, so they can run inside a caller's transaction.
 * ensureUsersExist and getUserCreateIfNeeded refuse to run inside one. The follow methods check
 * view and edit rights through the extended user profile service, make sure both user rows exist,
 * then call the follower DAO.
 */
package com.torneno.security.user.service;

import com.appian.core.collections.Maps2;
import com.torneno.ag.ExtendedUserProfileService;
import com.torneno.ag.security.Sha1PrngSaltGenerator;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.User;
import com.torneno.security.user.persistence.FollowerCfgDao;
import com.torneno.security.user.persistence.UserDao;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefs;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;

public class UserServiceImpl implements UserService {
  private static final Logger LOG = Logger.getLogger(UserService.class);
  private final SecurityContextProvider scp;
  private final DataSourceManager dsm;
  private Sha1PrngSaltGenerator saltGenerator;

  public UserServiceImpl(SecurityContextProvider scp) {
    // Uses the primary data source manager from the data configuration.
    this(scp, ConfigurationFactory.getConfiguration(DataConfiguration.class).getPrimaryDataSourceManager());
  }

  public UserServiceImpl(SecurityContextProvider scp, DataSourceManager dsm) {
    this.scp = scp;
    this.dsm = dsm;
    // Fills in a missing credential-store key salt in ensureThatUserHasCredentialStoreSalt.
    this.saltGenerator = new Sha1PrngSaltGenerator();
  }

  @Override
  public Map<String, UserRef> ensureUsersExist(String... usernames) {
    // The linked set keeps the caller's order and drops repeated names, e.g. ("a", "b", "a")
    // becomes [a, b].
    return ensureUsersExist(Sets.newLinkedHashSet(Arrays.asList(usernames)));
  }

  @Override
  public Map<String, UserRef> ensureUsersExist(Set<String> usernames) {
    // An empty request returns a new empty map without touching the database or checking for an
    // open transaction.
    if (usernames.isEmpty()) { return Maps.newHashMap(); }
    UserDao userDao = dsm.getDao(UserDao.class, scp);

    boolean startedTx = dsm.beginTransaction();
    // The steps below each commit their own transaction, so a call made inside a caller's
    // transaction is rejected up front.
    if (!startedTx) { throw new IllegalStateException("Cannot ensure user existence, because a tx is already in progress."); }
    Map<String, User> existingUsers;
    try {
      existingUsers = userDao.getByUsername(usernames);
      dsm.commitTransaction();
    }
    finally {
      dsm.rollbackTransaction();
    }
    Set<String> missingUsernames = new LinkedHashSet<String>(usernames);
    // Example: asking for {a, b, c} when only b is stored leaves missing = {a, c}.
    missingUsernames.removeAll(existingUsers.keySet());

    // The unchecked casts rely on User being a UserRef, as getUserRefs also shows by adding User
    // values to a UserRef set.
    if (missingUsernames.isEmpty()) { return (Map<String, UserRef>) (Map<String, ?>) existingUsers; }

    for (String un : missingUsernames) {
      // Each insert gets its own transaction, so one rejected insert does not undo the others.
      dsm.beginTransaction();
      try {
        // A constraint violation on insert is swallowed; the re-read below decides whether the row
        // exists.
        userDao.create(new User(un));
        dsm.commitTransaction();
      }
      catch (ConstraintViolationException e) {
        // ignore
      }
      finally {
        dsm.rollbackTransaction();
      }
    }

    dsm.beginTransaction();
    Map<String, User> createdUsers;
    try {
      createdUsers = userDao.getByUsername(missingUsernames);
      // Any name still unread raises IllegalStateException; e.g. missing {a, c} with only a read
      // back reports missing = [c].
      if (createdUsers.size() < missingUsernames.size()) {
        missingUsernames.removeAll(createdUsers.keySet());
        throw new IllegalStateException("Not all users were created. requested=" + usernames + ", missing=" + missingUsernames);
      }
      dsm.commitTransaction();
    }
    finally {
      dsm.rollbackTransaction();
    }
    // Merges into the map from the first read, so the result maps every requested name to its
    // user.
    existingUsers.putAll(createdUsers);

    return (Map<String, UserRef>) (Map<String, ?>) existingUsers;
  }

  @Override
  public void ensureCurrentUserExists() {
    // Uses the current principal's name from the security context.
    ensureUsersExist(scp.get().getName());
  }

  @Override
  public void update(User user) {
    UserDao userDao = dsm.getDao(UserDao.class, scp);

    // Joins a caller's transaction when one is open: startedTx is false then, so this call neither
    // commits nor rolls back.
    boolean startedTx = dsm.beginTransaction();
    try {
      userDao.update(user);

      if (startedTx) { dsm.commitTransaction(); }
    }
    finally {
      if (startedTx) { dsm.rollbackTransaction(); }
    }
  }

  @Override
  public User getUserCreateIfNeeded(String username) {
    UserDao userDao = dsm.getDao(UserDao.class, scp);

    boolean startedTx = dsm.beginTransaction();
    if (!startedTx) { throw new IllegalStateException("Cannot ensure user existence, because a tx is already in progress."); }
    try {
      User user = userDao.getByUsername(username);
      // A first-time user is inserted and reloaded by its generated id inside the same
      // transaction.
      if (user == null) {
        // first time, need to create a row in the db.
        Long id = userDao.create(new User(username));
        user = userDao.get(id);
      }
      dsm.commitTransaction();
      return user;
    }
    catch (ConstraintViolationException e) {
      // another thread created the user first; look it up again below
    }
    finally {
      // After a constraint violation the catch falls through to here, the rollback discards the
      // failed insert, and a fresh lookup follows in a new transaction.
      dsm.rollbackTransaction();
    }

    dsm.beginTransaction();
    try {
      User user = userDao.getByUsername(username);
      // If the row still cannot be found, the username is reported as invalid.
      if (user == null) { throw new InvalidUserException("Cannot find user by username: " + username); }
      dsm.commitTransaction();
      return user;
    }
    finally {
      dsm.rollbackTransaction();
    }
  }

  @Override
  public String getScsKeySaltCreateIfNeeded() {
    User user = null;
    try {
      // The security context's user reference is cast to User; if it throws InvalidUserException,
      // the row is found or created by name instead.
      user = (User)scp.get().getUserRef();
    }
    catch (InvalidUserException e) {
      String username = scp.get().getName();
      user = getUserCreateIfNeeded(username);
    }
    // May set the salt on user, so the value returned is the one stored.
    ensureThatUserHasCredentialStoreSalt(user);
    return user.getScsKeySalt();
  }

  private void ensureThatUserHasCredentialStoreSalt(User user) {
    // A user that already has a non-empty salt needs no database work.
    if (!Strings.isNullOrEmpty(user.getScsKeySalt())) { return; }
    UserDao userDao = dsm.getDao(UserDao.class, scp);

    boolean startedTx = dsm.beginTransaction();
    try {
      User updateUser = userDao.getForUpdate(user.getRdbmsId());
      // The salt is checked again on the re-read row, so a salt stored since the caller's read is
      // kept rather than replaced.
      if (Strings.isNullOrEmpty(updateUser.getScsKeySalt())) {
        updateUser.setScsKeySalt(saltGenerator.generateNewSalt());
      }
      // Copies the salt back onto the caller's object so getScsKeySaltCreateIfNeeded can return
      // it.
      user.setScsKeySalt(updateUser.getScsKeySalt());

      if (startedTx) {
        dsm.commitTransaction();
      }
    }
    finally {
      if (startedTx) { dsm.rollbackTransaction(); }
    }
  }

  @Override
  public UserRef getUserRef(String username) {
    UserDao userDao = dsm.getDao(UserDao.class, scp);

    boolean startedTx = dsm.beginTransaction();
    try {
      UserRef userRef = userDao.getByUsername(username);
      // An unknown name throws InvalidUserException; the finally still rolls back a transaction
      // this call started.
      if (userRef == null) {
        throw new InvalidUserException("Cannot find UserRef for: " + username);
      }

      if (startedTx) { dsm.commitTransaction(); }
      return userRef;
    }
    finally {
      if (startedTx) {dsm.rollbackTransaction();}
    }
  }

  @Override
  public Set<UserRef> getUserRefs(Set<String> usernames) {
    UserDao userDao = dsm.getDao(UserDao.class, scp);
    boolean startedTx = dsm.beginTransaction();
    Map<String, User> usernamesToUsers;
    try {
      usernamesToUsers = userDao.getByUsername(usernames);
      if (startedTx) { dsm.commitTransaction(); }
    }
    finally {
      if (startedTx) { dsm.rollbackTransaction(); }
    }
    // Every requested name must resolve; e.g. asking for {a, b} with only a stored throws and
    // lists [b].
    Set<String> missingUsernames = Sets.newLinkedHashSet(usernames);
    missingUsernames.removeAll(usernamesToUsers.keySet());
    if (!missingUsernames.isEmpty()) {
      throw new IllegalStateException("Cannot find users: " + missingUsernames);
    }

    Set<UserRef> userRefs = Sets.newLinkedHashSet();
    // Order follows the DAO map's values, not the input set.
    for (User u : usernamesToUsers.values()) { userRefs.add(u); }
    return userRefs;
  }

  @Override
  public Map<UserRef, User> getUsers(Set<UserRef> userRefs) {
    // Indexes the refs by RDBMS id so the loaded users can be paired with the caller's own ref
    // objects.
    final Map<Long, UserRef> userMap = Maps2.newHashMap(userRefs, UserRefs.selectRdbmsId);
    UserDao userDao = dsm.getDao(UserDao.class, scp);
    dsm.beginTransaction();
    List<User> users;
    try {
      users = userDao.get(userMap.keySet());
      dsm.commitTransaction();
    }
    finally {
      dsm.rollbackTransaction();
    }
    return Maps2.newHashMap(users, new Function<User, UserRef>() {
      @Override
      public UserRef apply(User input) {
        return userMap.get(input.getId());
      }
    });
  }

  @Override
  public Map<Long, String> getUsernamesFromIds(Set<Long> ids) {
    Map<Long, String> idsToUsernames = Maps.newHashMap();
    // An empty id set returns an empty map without opening a transaction.
    if (ids.isEmpty()) { return idsToUsernames; }
    UserDao userDao = dsm.getDao(UserDao.class, scp);
    List<User> users;
    boolean startedTx = dsm.beginTransaction();
    try {
      users = userDao.get(ids);
      if (startedTx) { dsm.commitTransaction(); }
    }
    finally {
      if (startedTx) { dsm.rollbackTransaction(); }
    }
    // Ids with no stored user are simply absent from the result.
    for (User user : users) {
      idsToUsernames.put(user.getId(), user.getUsername());
    }
    return idsToUsernames;
  }

  /**
   * Returns null when no user has this id, because the map then lacks the key.
   */
  @Override
  public String getUsernameFromId(long id) { return getUsernamesFromIds(Sets.newHashSet(id)).get(id); }

  @Override
  public void deleteUser(String username) throws Exception {
    UserDao userDao = dsm.getDao(UserDao.class, scp);
    dsm.beginTransaction();
    try {
      userDao.deleteByUsername(username);
      dsm.commitTransaction();
    }
    finally {
      dsm.rollbackTransaction();
    }
  }

  @Override
  public void deleteAllNonSystem() {
    UserDao userDao = dsm.getDao(UserDao.class, scp);
    boolean startedTx = dsm.beginTransaction();
    try {
      userDao.deleteAllNonSystem();
      if (startedTx) dsm.commitTransaction();
    }
    finally {
      if (startedTx) dsm.rollbackTransaction();
    }
  }

  @Override
  public long getFollowersCount(String username) throws InsufficientPrivilegesException {
    // The view check runs before the user row is looked up or created.
    ensureCanSeeUser(username);
    long count = 0;
    // Creates the row if absent, so through getUserCreateIfNeeded this throws
    // IllegalStateException when called inside an open transaction.
    User user = getUserCreateIfNeeded(username);
    FollowerCfgDao dao = dsm.getDao(FollowerCfgDao.class, scp);
    dsm.beginTransaction();
    try {
      count = dao.getFollowersCount(user);
      dsm.commitTransaction();
    }
    finally {
      dsm.rollbackTransaction();
    }
    return count;
  }

  @Override
  public Set<UserRef> getFollowersList(String username) {
    Set<UserRef> list = null;
    User user = getUserCreateIfNeeded(username);
    FollowerCfgDao dao = dsm.getDao(FollowerCfgDao.class, scp);
    dsm.beginTransaction();
    try {
      list = dao.getFollowersList(user);
      dsm.commitTransaction();
    }
    finally {
      dsm.rollbackTransaction();
    }
    // The DAO's refs are mapped through KdbRdbmsIdBinder, and only the mapped values are returned,
    // in a linked set.
    KdbRdbmsIdBinder binder = new KdbRdbmsIdBinder(scp);
    return Sets.newLinkedHashSet(binder.fromRdbmsUserRefIdToK(list).values());
  }

  @Override
  public long getFollowingCount(String username) throws InsufficientPrivilegesException {
    ensureCanSeeUser(username);
    long count = 0;
    User user = getUserCreateIfNeeded(username);
    FollowerCfgDao dao = dsm.getDao(FollowerCfgDao.class, scp);
    dsm.beginTransaction();
    try {
      count = dao.getFollowingCount(user);
      dsm.commitTransaction();
    }
    finally {
      dsm.rollbackTransaction();
    }
    return count;
  }

  @Override
  public Set<UserRef> getFollowingList(String username) {
    Set<UserRef> list = null;
    User user = getUserCreateIfNeeded(username);
    FollowerCfgDao dao = dsm.getDao(FollowerCfgDao.class, scp);
    dsm.beginTransaction();
    try {
      list = dao.getFollowingList(user);
      dsm.commitTransaction();
    }
    finally {
      dsm.rollbackTransaction();
    }
    KdbRdbmsIdBinder binder = new KdbRdbmsIdBinder(scp);
    return Sets.newLinkedHashSet( binder.fromRdbmsUserRefIdToK(list).values());
  }

  @Override
  public void follow(String followingUser, String userToFollow) throws InsufficientPrivilegesException {
    ensureCanSeeUser(followingUser);
    ensureCanEditUser(followingUser);
    ensureCanSeeUser(userToFollow);
    // When acting for another user, that user's own profile service must also allow viewing the
    // target, on top of the caller's checks above.
    if (!scp.get().getName().equals(followingUser)) {
      ServiceContext followingUserSc = ServiceContextFactory.getServiceContext(followingUser);
      ExtendedUserProfileService extendedUserProfileService =
          (ExtendedUserProfileService) ServiceLocator.getService(followingUserSc, "personalization-extended-user-profile-service");
      extendedUserProfileService.canViewUser(userToFollow);
    }

    // Rows for both names are created if needed, so getUserRef below can find them.
    ensureUsersExist(followingUser, userToFollow);

    FollowerCfgDao dao = dsm.getDao(FollowerCfgDao.class, scp);
    dsm.beginTransaction();
    try {
      // getUserRef runs inside this transaction; its beginTransaction starts nothing, so it leaves
      // commit and rollback to this method.
      dao.follow(new User(getUserRef(followingUser)), new User(getUserRef(userToFollow)));
      dsm.commitTransaction();
    }
    finally {
      dsm.rollbackTransaction();
    }
  }

  private void ensureAdminOrSelf(String username, ErrorCode errCode) throws InsufficientPrivilegesException {
    // System admins pass; anyone else passes only for their own username, otherwise the exception
    // names both the actor and the target.
    if (!scp.get().isSysAdmin()) {
      String actor = scp.get().getName();
      // If the given user is being accessed by another non-admin user.
      if (!actor.equals(username)) {
        throw new InsufficientPrivilegesException(
          actor,
          username,
          errCode, new Object[] {
            actor,
            username });
      }
    }
  }

  @Override
  public void ensureCanSeeUser(String username) throws InsufficientPrivilegesException {
    ServiceContext sc = ServiceContextFactory.getServiceContext( scp.get().getName() );
    ExtendedUserProfileService extendedUserProfileService =
      (ExtendedUserProfileService) ServiceLocator.getService(sc, "personalization-extended-user-profile-service");
    // The return value is ignored, so a denial must come as an exception; the context is built for
    // the current user's name.
    extendedUserProfileService.canViewUser(username);
  }

  @Override
  public void ensureCanEditUser(String username) throws InsufficientPrivilegesException {
    ServiceContext sc = ServiceContextFactory.getServiceContext( scp.get().getName() );
    ExtendedUserProfileService extendedUserProfileService =
      (ExtendedUserProfileService) ServiceLocator.getService(sc, "personalization-extended-user-profile-service");
    extendedUserProfileService.canEditUser(username);
  }

  @Override
  public void unfollow(String followingUser, String userToUnfollow) throws InsufficientPrivilegesException {
    ensureCanSeeUser(followingUser);
    ensureCanEditUser(followingUser);
    ensureCanSeeUser(userToUnfollow);
    // Both checks and row creation run before the unchecked removal.
    ensureUsersExist(followingUser, userToUnfollow);
    unfollow_NoSecurityCheck(followingUser, userToUnfollow);
  }

  @Override
  public void unfollow_NoSecurityCheck(String followingUser, String userToUnfollow) {
    FollowerCfgDao dao = dsm.getDao(FollowerCfgDao.class, scp);
    dsm.beginTransaction();
    try {
      dao.unfollow(new User(getUserRef(followingUser)), new User(getUserRef(userToUnfollow)));
      dsm.commitTransaction();
    }
    catch (InvalidUserException e) {
      // An unknown username is logged and swallowed; the finally still rolls back.
      LOG.error(e);
    }
    finally {
      dsm.rollbackTransaction();
    }
  }

  @Override
  public boolean isFollowing(String targetUsername) throws InsufficientPrivilegesException {
    ensureCanSeeUser(targetUsername);
    ensureUsersExist(targetUsername);
    return isFollowing_NoSecurityCheck(targetUsername);
  }

  @Override
  public boolean isFollowing_NoSecurityCheck(String targetUsername) {
    boolean isFollowing = false;
    FollowerCfgDao dao = dsm.getDao(FollowerCfgDao.class, scp);
    dsm.beginTransaction();
    try {
      // The follower is the current user from the security context, not a name argument.
      isFollowing = dao.isFollowing(new User(scp.get().getUserRef()), new User(getUserRef(targetUsername)));
      dsm.commitTransaction();
    }
    catch (InvalidUserException e) {
      LOG.error(e);
      // An unknown target is logged and reported as not followed; the finally still rolls back.
      return false;
    }
    finally {
      dsm.rollbackTransaction();
    }
    return isFollowing;
  }
}
