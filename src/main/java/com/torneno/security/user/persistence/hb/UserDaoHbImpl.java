/*
 * Loads and deletes User rows through Hibernate and keeps follow data in step. Each delete path
 * first clears rows in the follower tables reached through getDao, then removes the users. Lookups
 * cover ids, usernames singly or in bulk, and a row lock for update.
 */
package com.torneno.security.user.persistence.hb;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.rdbms.hb.HibernateCriteriaBuilder;
import com.torneno.security.auth.rememberme.RememberMeTokenDao;
import com.torneno.security.user.User;
import com.torneno.security.user.persistence.FollowerCfgDao;
import com.torneno.security.user.persistence.RecordFollowerCfgDao;
import com.torneno.security.user.persistence.UserDao;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;

public class UserDaoHbImpl extends GenericDaoHbImpl<User, Long> implements UserDao {
  public UserDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public List<User> get(Set<Long> ids) {
    return super.get(ids);
  }

  @Override
  public User getByUsername(String username) {
    return super.getUniqueResultByProperty("username", username);
  }

  @Override
  public User getForUpdate(Long id) {
    // Fails fast on a null id with an explicit message instead of passing it to the session.
    if (id == null) {
      throw new NullPointerException("The id cannot be null.");
    }
    Session s = getSession();
    // LockOptions.UPGRADE asks Hibernate for a pessimistic write lock on the row, held until the
    // transaction ends.
    return s.get(User.class, id, LockOptions.UPGRADE);
  };

  @Override
  public Map<String, User> getByUsername(Set<String> usernames){
    List<User> users = super.getListByProperty("username", usernames);
    // Keyed by username in query order; usernames with no user have no key.
    Map<String, User> usersMap = new LinkedHashMap<String, User>();
    for(User user: users) {
      usersMap.put(user.getUsername(), user);
    }
    return usersMap;
  };

  @Override
  public void deleteByUsername(String... usernames) {
    // Projects only the ids of users whose username is in the array, which both the follow cleanup
    // and the final delete need.
    List<Long> ids = new HibernateCriteriaBuilder(getSession(), getEntityName())
        .property("username")
        .parameters(usernames)
        .projections(Projections.id())
        .getList();
    //remove follower relationships
    FollowerCfgDao followerDao = getDao(FollowerCfgDao.class);
    followerDao.deleteFollowersForUsers(ids);
    RecordFollowerCfgDao recordFollowerDao = getDao(RecordFollowerCfgDao.class);
    recordFollowerDao.deleteFollowingsForUsers(ids);
    // Users go last, so no follow row still refers to their ids when they are removed.
    super.delete(Sets.newHashSet(ids));
  }

  @Override
  public void deleteAllNonSystem() {
    FollowerCfgDao followerDao = getDao(FollowerCfgDao.class);
    followerDao.deleteAll();
    RememberMeTokenDao rememberMeDao = getDao(RememberMeTokenDao.class);
    rememberMeDao.deleteAll();
    Session s = getSession();
    Query query = s.createQuery(
        new StringBuilder()
            .append("delete ")
            .append(getEntityName())
            .append(" where ")
            .append("username")
            .append(" != :un")
            .toString()
    );
    query.setParameter("un", "Administrator");
    query.executeUpdate();
  }

  @Override
  public void deleteAll() {
    FollowerCfgDao followerDao = getDao(FollowerCfgDao.class);
    followerDao.deleteAll();
    super.deleteAll();
  }

  @Override
  public void delete(Long id) {
    // Removes this user's follow rows in both directions and their record followings before the
    // user itself.
    FollowerCfgDao followerDao = getDao(FollowerCfgDao.class);
    followerDao.deleteFollowersForUsers(Collections.singleton(id));
    RecordFollowerCfgDao recordFollowerDao = getDao(RecordFollowerCfgDao.class);
    recordFollowerDao.deleteFollowingsForUsers(Collections.singletonList(id));
    super.delete(id);
  }
}
