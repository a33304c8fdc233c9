/*
 * Declares operations on user rows and the follow relation between users. Several follow and
 * visibility operations declare InsufficientPrivilegesException. unfollow and isFollowing each
 * have a _NoSecurityCheck counterpart that declares no such exception, so the caller chooses which
 * form to call. isFollowing takes only the target username.
 */
package com.torneno.security.user.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.security.user.User;
import com.torneno.type.refs.UserRef;

import java.util.Map;
import java.util.Set;

/**
 * The user rows of the database and the follow links between users.
 */
public interface UserService {
  Map<String, UserRef> ensureUsersExist(String... usernames);

  Map<String, UserRef> ensureUsersExist(Set<String> usernames);

  void ensureCurrentUserExists();

  void update(User user);

  User getUserCreateIfNeeded(String username);

  String getScsKeySaltCreateIfNeeded();

  UserRef getUserRef(String username);

  Set<UserRef> getUserRefs(Set<String> usernames);

  Map<UserRef, User> getUsers(Set<UserRef> userRefs);

  Map<Long, String> getUsernamesFromIds(Set<Long> ids);

  /** The username of the user with this id, or null when no user has it. */
  String getUsernameFromId(long id);

  /**
   * Declares a broad Exception, so callers must handle or rethrow any checked failure.
   */
  void deleteUser(String username) throws Exception;

  void deleteAllNonSystem();

  long getFollowersCount(String username) throws InsufficientPrivilegesException;

  /**
   * Unlike the count methods, the two list methods declare no InsufficientPrivilegesException.
   */
  Set<UserRef> getFollowersList(String username);

  long getFollowingCount(String username) throws InsufficientPrivilegesException;

  Set<UserRef> getFollowingList(String username);

  void follow(String followingUser, String userToFollow) throws InsufficientPrivilegesException;

  void ensureCanSeeUser(String username) throws InsufficientPrivilegesException;

  void ensureCanEditUser(String username) throws InsufficientPrivilegesException;

  void unfollow(String followingUser, String userToUnfollow) throws InsufficientPrivilegesException;

  /**
   * Same parameters as unfollow but declares no InsufficientPrivilegesException.
   */
  void unfollow_NoSecurityCheck(String followingUser, String userToUnfollow);

  boolean isFollowing(String targetUsername) throws InsufficientPrivilegesException;

  boolean isFollowing_NoSecurityCheck(String targetUsername);
}
