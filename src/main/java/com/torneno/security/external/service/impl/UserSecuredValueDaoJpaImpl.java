/*
 * Implements per-user secured value persistence on Hibernate. Methods scoped to the current user
 * read the user id from the base DAO's security context and filter on user.id, so their results
 * depend on the security context at call time. Deletes either run as HQL bulk delete statements in
 * the database without loading rows, or load the matching rows and remove each entity through the
 * session or the base DAO.
 */
package com.torneno.security.external.service.impl;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;
import com.torneno.security.external.UserSecuredValue;

import java.util.Arrays;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class UserSecuredValueDaoJpaImpl extends GenericDaoHbImpl<UserSecuredValue,Long> implements UserSecuredValueDao {

  public UserSecuredValueDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public UserSecuredValue getByAttribute(SecuredAttribute attribute) {
    // The user reference's id is cast to Long. The query filters on both that id and the
    // attribute, so uniqueResult returns the current user's value for this attribute, or null if
    // none is stored.
    Long userId = (Long) super.getSecurityContext().getUserRef().getId();
    Session s = getSession();
    Query query = s.createQuery("from "
        + UserSecuredValue.class.getName()
        + " where "
        + "user"
        + "."
        + "id"
        + " = (:user_id) and "
        + "attribute"
        + " = (:attribute)");
    query.setParameter("user_id", userId);
    query.setParameter("attribute", attribute);

    return (UserSecuredValue)query.uniqueResult();
  }

  @Override
  public List<UserSecuredValue> getAllForCurrentUser() {
    Long userId = (Long) super.getSecurityContext().getUserRef().getId();
    // getListByProperty takes a list of values, so the single user id is wrapped in a one-element
    // list.
    return super.getListByProperty("user.id", Arrays.asList(userId));
  }

  @Override
  public void deleteAllForExternalSystem(ExternalSystem system) {
    List<UserSecuredValue> values = super.getListByProperty("attribute", system.getAttributes());
    for(UserSecuredValue userSecuredValue : values) {
      super.delete(userSecuredValue.getId());
    }
  }

  @Override
  public int deleteAllForSecuredAttribute(SecuredAttribute attribute) {
    Session s = getSession();
    Query query = s.createQuery("delete "
        + UserSecuredValue.class.getName()
        + " where "
        + "attribute"
        + " = (:attr)");
    query.setParameter("attr", attribute);

    // executeUpdate returns the number of rows the bulk delete removed, and that number becomes
    // this method's result.
    return query.executeUpdate();
  }

  @Override
  public void deleteAllForUserByUsername(String username) {
    Session s = getSession();
    Query query = s.createQuery("from "
        + UserSecuredValue.class.getName()
        + " where "
        + "user"
        + "."
        + "username"
        + " = (:username)");
    query.setParameter("username", username);
    List<?> values = query.list();

    for(Object value: values){
      s.delete((UserSecuredValue)value);
    }
  }

  @Override
  public void deleteAllForExternalSystemForCurrentUser(ExternalSystem system) {
    Session s = getSession();
    Long userId =  (Long) getSecurityContext().getUserRef().getId();
    List<SecuredAttribute> attributes = system.getAttributes();
    // A system with no attributes returns here, before building a query whose in-list would be
    // empty.
    if (attributes.isEmpty()) {
      return;
    }

    Query query = s.createQuery("delete "
        + UserSecuredValue.class.getName()
        + " where "
        + "user"
        + "."
        + "id"
        + " = (:user_id) and "
        + "attribute"
        + " in (:attributes)");

    query.setParameter("user_id", userId);
    query.setParameterList("attributes", attributes);
    query.executeUpdate();
  }
}
