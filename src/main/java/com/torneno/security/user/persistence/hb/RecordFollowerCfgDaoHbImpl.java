/*
 * Stores links from users to followed records as RecordFollowerCfg rows through Hibernate, keyed
 * on record type id, record id and follower id. follow and unfollow each build a RecordFollowerCfg
 * from a RecordType made from the record's type ref, so both reach the same key. The queries
 * filter on parts of that key, and two stateless functions turn result rows into record or
 * follower refs for the returned sets.
 */
package com.torneno.security.user.persistence.hb;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.domain.RecordType;
import com.torneno.security.user.RecordFollowerCfg;
import com.torneno.security.user.User;
import com.torneno.security.user.persistence.RecordFollowerCfgDao;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.refs.RecordReferenceRef;
import com.torneno.type.refs.RecordTypeRef;
import com.torneno.type.refs.UserRef;
import com.google.common.base.Function;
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

public class RecordFollowerCfgDaoHbImpl extends GenericDaoHbImpl<RecordFollowerCfg, RecordFollowerCfg.Id> implements
    RecordFollowerCfgDao {
  public RecordFollowerCfgDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public void follow(User actor, RecordReferenceRef recordToFollow) {
    // Throws CANNOT_FOLLOW_SELF when the actor's uuid equals the record's uuid; otherwise the row
    // is created or updated.
    if (actor.getUuid().equals(recordToFollow.getUuid())){
      throw new AppianRuntimeException(ErrorCode.CANNOT_FOLLOW_SELF,actor.toString());
    }
    RecordType rt = new RecordType(recordToFollow.getRecordTypeRef());
    RecordFollowerCfg f = new RecordFollowerCfg(rt,recordToFollow, actor);
    createOrUpdate(f);
  }

  @Override
  public void unfollow(User actor, RecordReferenceRef recordToUnFollow) {
    RecordType rt = new RecordType(recordToUnFollow.getRecordTypeRef());
    // Builds a full entity only to read its Id, so the key is derived exactly as follow derives
    // it.
    RecordFollowerCfg.Id id = new RecordFollowerCfg(rt,recordToUnFollow, actor).getId();
    delete(id);
  }

  @Override
  public Set<UserRef> getFollowersList(RecordReferenceRef record) {
    // Matches only on id.recordId, so the record type is not part of the filter. The linked set
    // keeps row order and drops duplicate refs.
    List<RecordFollowerCfg> followers = getListByProperty("id.recordId", Collections.singleton(record.getId()));
    return Sets.newLinkedHashSet(Iterables.transform(followers, selectFollower));
  }

  @Override
  public Set<RecordReferenceRef> getFollowingList(User user) {
    List<RecordFollowerCfg> following = getListByProperty( "id.followerId", Collections.singleton(user.getId()));
    return Sets.newLinkedHashSet(Iterables.transform(following, selectRecord));
  }

  @Override
  public Set<RecordReferenceRef> getFollowingTypeList(User user, RecordTypeRef rt) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName());
    dCrit.add(Restrictions.eq("id.followerId", user.getId()));
    // Both conditions must hold: only rows where this user follows a record of the given type are
    // returned.
    dCrit.add(Restrictions.eq("id.recordTypeId", rt.getId()));
    return Sets.newLinkedHashSet(Iterables.transform(getListByCriteria(dCrit), selectRecord));
  }

  @Override
  public long getFollowingCount(User user) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName());
    dCrit.add(Restrictions.eq("id.followerId", user.getId()));
    return getCountByCriteria(dCrit);
  }

  @Override
  public long getFollowingTypeCount(User user, RecordTypeRef rt) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName());
    dCrit.add(Restrictions.eq("id.followerId", user.getId()));
    dCrit.add(Restrictions.eq("id.recordTypeId", rt.getId()));
    return getCountByCriteria(dCrit);
  }

  @Override
  public long getFollowersCount(RecordReferenceRef record) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName());
    dCrit.add(Restrictions.eq("id.recordId", record.getId()));
    return getCountByCriteria(dCrit);
  }

  @Override
  public void deleteFollowingsForUsers(Collection<Long> userIds) {
    // Skips the query when there are no ids so that no empty in-list is sent.
    if (userIds.isEmpty()) {
      return;
    }
    Session s = getSession();
    String fid = "id.followerId";
    // Only the follower column is matched, so the rows removed are those where these users follow
    // records.
    String q = "delete %s f where f.%s in (:eids)";
    String hql = String.format(q, getEntityName(), fid);
    Query query = s.createQuery(hql);
    query.setParameterList("eids", userIds);
    query.executeUpdate();
  }

  @Override
  public void deleteFollowingsForRecordType(Long recordTypeId) {
    // A null id is ignored and nothing is deleted.
    if (recordTypeId == null) {
      return;
    }

    Session s = getSession();
    String hql = String.format("delete %s f where f.id.recordTypeId = :recordTypeId", getEntityName());
    Query query = s.createQuery(hql);
    query.setParameter("recordTypeId", recordTypeId);
    query.executeUpdate();
  }

  @Override
  public boolean isFollowing(User actor, RecordReferenceRef target) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName());
    dCrit.add(Restrictions.eq("id.recordId", target.getId()));
    dCrit.add(Restrictions.eq("id.followerId", actor.getId()));
    // Loads the matching rows and reports whether at least one exists.
    return !(getListByCriteria(dCrit).isEmpty());
  }

  /**
   * Stateless mapper from a row to the record it points at, used by the listing methods.
   */
  private static final Function<RecordFollowerCfg, RecordReferenceRef> selectRecord = new Function<RecordFollowerCfg, RecordReferenceRef>() {
    @Override
    public RecordReferenceRef apply(RecordFollowerCfg input) {
      return input.getRecordReferenceRef();
    }
  };

  /**
   * Maps a row to the ref of the user doing the following, used by getFollowersList.
   */
  private static final Function<RecordFollowerCfg, UserRef> selectFollower = new Function<RecordFollowerCfg, UserRef>() {
    @Override
    public UserRef apply(RecordFollowerCfg input) {
      return input.getFollowerRef();
    }
  };
}
