/*
 * Declares persistence for users following records, stored as RecordFollowerCfg rows. It covers
 * counting and listing a record's followers, counting and listing what a user follows overall or
 * per record type, checking, adding and removing a follow, and bulk removal.
 */
package com.torneno.security.user.persistence;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.user.RecordFollowerCfg;
import com.torneno.security.user.User;
import com.torneno.type.refs.RecordReferenceRef;
import com.torneno.type.refs.RecordTypeRef;
import com.torneno.type.refs.UserRef;

import java.util.Collection;
import java.util.Set;

public interface RecordFollowerCfgDao extends GenericDao<RecordFollowerCfg, RecordFollowerCfg.Id> {
  long getFollowersCount(RecordReferenceRef record);
  Set<UserRef> getFollowersList(RecordReferenceRef record);
  boolean isFollowing(User actor, RecordReferenceRef target);
  long getFollowingCount(User user);
  long getFollowingTypeCount(User user, RecordTypeRef rt);
  Set<RecordReferenceRef> getFollowingList(User user);
  Set<RecordReferenceRef> getFollowingTypeList(User user, RecordTypeRef rt);
  void follow(User actor, RecordReferenceRef recordToFollow);
  void unfollow(User actor, RecordReferenceRef recordToUnFollow);
  void deleteFollowingsForUsers(Collection<Long> userIds);
  /**
   * Removes every follow row tied to the given record type id.
   */
  void deleteFollowingsForRecordType(Long recordTypeId);
}
