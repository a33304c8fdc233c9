/*
 * Declares persistence for user-to-user follow links stored as FollowerCfg rows: counting and
 * listing both directions, checking, adding and removing a follow, and bulk removal by user id.
 */
package com.torneno.security.user.persistence;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.user.FollowerCfg;
import com.torneno.security.user.User;
import com.torneno.type.refs.UserRef;

import java.util.Collection;
import java.util.Set;

public interface FollowerCfgDao extends GenericDao<FollowerCfg, FollowerCfg.Id> {
  long getFollowersCount(User user);
  Set<UserRef> getFollowersList(User user);
  boolean isFollowing(User actor, User target);
  long getFollowingCount(User user);
  Set<UserRef> getFollowingList(User user);
  void follow(User actor, User userToFollow);
  void unfollow(User actor, User userToUnfollow);
  /**
   * Removes rows where any of the given ids is on either side of the link.
   */
  void deleteFollowersForUsers(Collection<Long> userIds);
}
