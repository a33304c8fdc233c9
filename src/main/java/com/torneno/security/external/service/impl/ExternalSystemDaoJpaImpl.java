/*
 * Implements external-system persistence on a Hibernate session, mostly by forwarding to the
 * generic role-map DAO base. Key and name lookups use a unique-result query on one property, and a
 * secured attribute is fetched by id with an HQL query. Bulk delete first removes each system's
 * user and system secured values through their own DAOs, then deletes the system itself, and
 * flushes once at the end.
 */
package com.torneno.security.external.service.impl;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoWithRoleMapHbImpl;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

public class ExternalSystemDaoJpaImpl extends GenericDaoWithRoleMapHbImpl<ExternalSystem, Long> implements ExternalSystemDao {

  public ExternalSystemDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public ExternalSystem getByUuid(String uuid) {
    return super.getByUuid(uuid);
  }

  @Override
  public ExternalSystem getByKey(String key) {
    return super.getUniqueResultByProperty("key", key);
  }

  @Override
  public ExternalSystem getByName(String name) {
    return super.getUniqueResultByProperty("name", name);
  }

  @Override
  public SecuredAttribute getAttributeById(Long id) {
    Session s = getSession();
    Query query = s.createQuery("from "
        + SecuredAttribute.class.getName()
        + " where "
        + "id"
        + " = (:attrId)");

    query.setParameter("attrId", id);

    // Hibernate's uniqueResult yields null when no attribute has this id.
    return (SecuredAttribute)query.uniqueResult();
  }

  @Override
  protected ExternalSystem merge(ExternalSystem externalSystem) {
    // Load the stored system with its context before merging
    getWithContext(Collections.<Long>singleton(externalSystem.getId()));
    return super.merge(externalSystem);
  }

  @Override
  public void delete(Set<Long> ids) {
    Session s = getSession();
    UserSecuredValueDao userSecuredValueDao = getDao(UserSecuredValueDao.class);
    SystemSecuredValueDao systemSecuredValueDao = getDao(SystemSecuredValueDao.class);
    List<ExternalSystem> systems = get(ids);
    // Within each iteration the values are deleted before their system, so a system is only
    // deleted after the value rows keyed on its attributes.
    for (ExternalSystem system : systems) {
      userSecuredValueDao.deleteAllForExternalSystem(system);
      systemSecuredValueDao.deleteAllForExternalSystem(system);
      s.delete(system);
    }
    // A single flush at the end pushes all the deletes queued in the session to the database
    // together, not one flush per system.
    s.flush();
  }

  @Override
  public Map<Long, String> getUuidsFromIds(Long... ids) {
    return super.getUuidsFromIds(ids);
  }

  @Override
  public Map<String, Long> getIdsFromUuids(String... uuids) {
    return super.getIdsFromUuids(uuids);
  }

}
