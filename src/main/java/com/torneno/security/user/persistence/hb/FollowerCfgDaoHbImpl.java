/*
 * Stores user-to-user follow links as FollowerCfg rows through the Hibernate generic DAO, where
 * the user property holds the followed user and follower holds the one following. follow and
 * unfollow build the key from the pair in the same order, so an unfollow removes exactly the row a
 * follow wrote. The counting and listing queries filter on one side or both of that pair.
 */
package com.torneno.security.user.persistence.hb;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.user.FollowerCfg;
import com.torneno.security.user.User;
import com.torneno.security.user.persistence.FollowerCfgDao;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.refs.UserRef;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class FollowerCfgDaoHbImpl extends GenericDaoHbImpl<FollowerCfg, FollowerCfg.Id> implements FollowerCfgDao {
  public FollowerCfgDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public void follow(User actor, User userToFollow) {
    // Rejects a user following themselves by comparing ids before any row is written.
    if (actor.getId().equals(userToFollow.getId())){
      throw new AppianRuntimeException(ErrorCode.CANNOT_FOLLOW_SELF,actor.toString());
    }
    FollowerCfg f = new FollowerCfg(userToFollow, actor);
    createOrUpdate(f);
  }

  @Override
  public void unfollow(User actor, User userToUnfollow) {
    FollowerCfg.Id id = new FollowerCfg.Id(userToUnfollow, actor);
    delete(id);
  }

  @Override
  public Set<UserRef> getFollowersList(User user) {
    // Rows whose followed user is this user give the followers; the linked set keeps query order
    // and drops repeats.
    List<FollowerCfg> followers = getListByProperty("user", Collections.singleton(user));
    return Sets.newLinkedHashSet(Iterables.transform(followers, FollowerCfg.selectFollower));
  }

  @Override
  public Set<UserRef> getFollowingList(User user) {
    List<FollowerCfg> following = getListByProperty("follower", Collections.singleton(user));
    return Sets.newLinkedHashSet(Iterables.transform(following, FollowerCfg.selectFollowing));
  }

  @Override
  public long getFollowingCount(User user) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName());
    dCrit.add(Restrictions.eq("follower", user));
    return getCountByCriteria(dCrit);
  }

  @Override
  public long getFollowersCount(User user) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName());
    dCrit.add(Restrictions.eq("user", user));
    return getCountByCriteria(dCrit);
  }

  @Override
  public void deleteFollowersForUsers(Collection<Long> userIds) {
    // Returns before building the query so that no delete with an empty in-list is issued.
    if (userIds.isEmpty()) {
      return;
    }
    Session s = getSession();
    String fid = String.format("%s.%s", "id", "followerId");
    String uid = String.format("%s.%s", "id", "userId");
    // The same id list is matched against both key columns, so a row goes if the user is either
    // the follower or the one followed.
    String q = "delete %s f where f.%s in (:eids) or f.%s in (:eids)";
    String hql = String.format(q, getEntityName(), fid, uid);
    Query query = s.createQuery(hql);
    query.setParameterList("eids", userIds);
    query.executeUpdate();
  }

  @Override
  public boolean isFollowing(User actor, User target) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName());
    dCrit.add(Restrictions.eq("user", target));
    dCrit.add(Restrictions.eq("follower", actor));
    // Fetches the matching rows and reports whether any exists.
    return !(getListByCriteria(dCrit).isEmpty());
  }
}
