/*
 * Implements the shared create, read, update and delete operations for one entity type, which is
 * resolved from the subclass's generic arguments. Each operation fetches the current session from
 * the DaoContext's session factory. The context also supplies the security context and sibling
 * DAOs. Multi-value lookups go through getListByProperty or HibernateCriteriaBuilder, and both
 * split long value lists into IN batches of HibernateUtils.MAX_IN_SIZE. The uuid helpers project
 * id and uuid pairs, so they only work for entities that map a uuid property.
 */
package com.torneno.rdbms.hb;

import com.torneno.common.persistence.GenericDao;
import com.torneno.common.persistence.SystemObject;
import com.torneno.security.auth.SecurityContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.core.GenericTypeResolver;

/**
 * GenericDao over the Hibernate session bound to the current transaction (legacy Criteria API).
 * The entity name is the entity class name, as the annotation mappings register it.
 */
public abstract class GenericDaoHbImpl<T, ID> implements GenericDao<T, ID> {
  /**
   * The uuid helpers filter and project on this property name, so any entity queried through them
   * must map it.
   */
  protected static final String UUID_PROPERTY = "uuid";

  private final DaoContext daoContext;
  private final Class<T> entityClass;

  @SuppressWarnings("unchecked")
  public GenericDaoHbImpl(DaoContext daoContext) {
    this.daoContext = daoContext;
    // Resolves T from the concrete subclass, e.g. FooDao extends GenericDaoHbImpl<Foo, Long> gives
    // Foo. When nothing resolves, entityClass is null, and getEntityName and everything built on
    // it cannot work.
    Class<?>[] args = GenericTypeResolver.resolveTypeArguments(getClass(), GenericDaoHbImpl.class);
    this.entityClass = args == null ? null : (Class<T>) args[0];
  }

  public Class<T> getEntityClass() {
    return entityClass;
  }

  public String getEntityName() {
    return getEntityClass().getName();
  }

  public Session getSession() {
    // The session is fetched on every call rather than cached, so each operation uses whatever
    // session is current at that moment.
    return daoContext.getSessionFactory().getCurrentSession();
  }

  public SecurityContext getSecurityContext() {
    // The provider is read on each call, so a DAO built over a context from
    // withSecurityContextProvider sees that provider's context.
    return daoContext.getSecurityContextProvider().get();
  }

  public <D> D getDao(Class<D> daoInterface) {
    return daoContext.getDao(daoInterface);
  }

  protected DaoContext getDaoContext() {
    return daoContext;
  }

  protected String getIdPropertyName() {
    // Looks up the mapped identifier name; get(Set) and getUuidsFromIds filter on it.
    return daoContext.getSessionFactory().getClassMetadata(getEntityName()).getIdentifierPropertyName();
  }

  @SuppressWarnings("unchecked")
  protected ID getIdOf(T entity) {
    // createOrUpdate treats a null result as an entity not yet saved.
    return (ID) daoContext.getSessionFactory().getPersistenceUnitUtil().getIdentifier(entity);
  }

  @SuppressWarnings("unchecked")
  @Override
  public ID create(T entity) {
    return (ID) getSession().save(getEntityName(), entity);
  }

  @SuppressWarnings("unchecked")
  @Override
  public T get(ID id) {
    // A null id returns null here instead of reaching Session.get, which rejects a null
    // identifier.
    if (id == null) {
      return null;
    }
    return (T) getSession().get(getEntityName(), (Serializable) id);
  }

  @Override
  public List<T> get(Set<ID> ids) {
    if (ids == null || ids.isEmpty()) {
      return new ArrayList<>();
    }
    return getListByProperty(getIdPropertyName(), ids);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<T> getAll() {
    return getSession().createCriteria(getEntityName()).list();
  }

  @Override
  public void update(T entity) {
    merge(entity);
  }

  @Override
  public T createOrUpdate(T entity) {
    // Null id means new: the entity is saved and the same instance is returned. Otherwise the
    // returned object is the session's managed copy, not the argument.
    if (getIdOf(entity) == null) {
      getSession().save(getEntityName(), entity);
      return entity;
    }
    return merge(entity);
  }

  /**
   * Copies the state of the given (possibly detached) entity onto the stored one and returns the
   * stored one.
   */
  @SuppressWarnings("unchecked")
  protected T merge(T entity) {
    return (T) getSession().merge(getEntityName(), entity);
  }

  /**
   * Deletes at once, as the save of a new row (identity id) inserts at once.
   */
  @Override
  public void delete(ID id) {
    // Loading first makes an unknown id a no-op, and the flush issues the DELETE right away rather
    // than at commit.
    T entity = get(id);
    if (entity != null) {
      getSession().delete(getEntityName(), entity);
      getSession().flush();
    }
  }

  @Override
  public void delete(Set<ID> ids) {
    if (ids == null) {
      return;
    }
    // Each id is loaded and flushed separately, so n ids cost n loads and n flushes.
    for (ID id : ids) {
      delete(id);
    }
  }

  @Override
  public void deleteAll() {
    Session s = getSession();
    // Every row is loaded into memory before deletion, and a single flush at the end issues the
    // deletes.
    for (T entity : getAll()) {
      s.delete(getEntityName(), entity);
    }
    s.flush();
  }

  @Override
  public void deleteAllNonSystem() {
    Session s = getSession();
    for (T entity : getAll()) {
      // Entities marked system are kept; entities that are not SystemObject are always deleted.
      if (entity instanceof SystemObject && ((SystemObject) entity).isSystem()) {
        continue;
      }
      s.delete(getEntityName(), entity);
    }
    s.flush();
  }

  @Override
  public void flush() {
    getSession().flush();
  }

  /**
   * Entities whose property is one of the values; an empty collection returns an empty list.
   */
  public List<T> getListByProperty(String property, Collection<?> values) {
    return getListByProperty(property, values, Collections.<String, FetchMode>emptyMap());
  }

  @SuppressWarnings("unchecked")
  public List<T> getListByProperty(String property, Collection<?> values, Map<String, FetchMode> fetchModes) {
    List<T> result = new ArrayList<>();
    if (values == null || values.isEmpty()) {
      return result;
    }
    // With 2500 values the batches are 1000, 1000 and 500, i.e. three queries whose results are
    // appended in order.
    for (List<?> batch : HibernateUtils.splitForInConstraint(new ArrayList<Object>(values))) {
      Criteria crit = getSession().createCriteria(getEntityName());
      crit.add(Restrictions.in(property, batch));
      if (fetchModes != null) {
        for (Map.Entry<String, FetchMode> e : fetchModes.entrySet()) {
          crit.setFetchMode(e.getKey(), e.getValue());
        }
      }
      // Collapses duplicate roots from joined fetches, but only within one batch.
      crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
      result.addAll(crit.list());
    }
    return result;
  }

  /**
   * The one entity whose property equals the value, or null.
   */
  @SuppressWarnings("unchecked")
  public T getUniqueResultByProperty(String property, Object value) {
    Criteria crit = getSession().createCriteria(getEntityName());
    // SQL never matches "= NULL", so a null value is turned into IS NULL.
    crit.add(value == null ? Restrictions.isNull(property) : Restrictions.eq(property, value));
    // More than one match makes Hibernate throw NonUniqueResultException instead of returning one.
    return (T) crit.uniqueResult();
  }

  /**
   * Deletes every entity whose property equals the value.
   */
  @SuppressWarnings("unchecked")
  public void deleteByProperty(String property, Object value) {
    Session s = getSession();
    Criteria crit = s.createCriteria(getEntityName());
    crit.add(value == null ? Restrictions.isNull(property) : Restrictions.eq(property, value));
    // Unlike delete(ID), nothing is flushed here; the deletes go out with the session's next
    // flush.
    for (T entity : (List<T>) crit.list()) {
      s.delete(getEntityName(), entity);
    }
  }

  public long getCountByCriteria(DetachedCriteria criteria) {
    Criteria crit = criteria.getExecutableCriteria(getSession());
    // The rowCount projection replaces any projection the detached criteria carried; a null count
    // is reported as 0.
    crit.setProjection(Projections.rowCount());
    Number count = (Number) crit.uniqueResult();
    return count == null ? 0L : count.longValue();
  }

  @SuppressWarnings("unchecked")
  public List<T> getListByCriteria(DetachedCriteria criteria) {
    return criteria.getExecutableCriteria(getSession()).list();
  }

  // uuid helpers, for entities with a "uuid" property

  public T getByUuid(String uuid) {
    if (uuid == null) {
      return null;
    }
    return getUniqueResultByProperty(UUID_PROPERTY, uuid);
  }

  public List<T> getByUuid(Set<String> uuids) {
    return getListByProperty(UUID_PROPERTY, uuids);
  }

  public Map<String, ID> getIdsFromUuids(String... uuids) {
    return getIdsFromUuids(Arrays.asList(uuids));
  }

  /**
   * uuid to id for the uuids that have an entity, in query order.
   */
  @SuppressWarnings("unchecked")
  public Map<String, ID> getIdsFromUuids(Collection<String> uuids) {
    Map<String, ID> result = new LinkedHashMap<>();
    // The projection order in idUuidRows puts the id in row[0] and the uuid in row[1].
    for (Object[] row : this.<Object[]>idUuidRows(UUID_PROPERTY, uuids)) {
      result.put((String) row[1], (ID) row[0]);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public Map<ID, String> getUuidsFromIds(ID... ids) {
    return getUuidsFromIds(Arrays.asList(ids));
  }

  /**
   * id to uuid for the ids that have an entity, in query order.
   */
  @SuppressWarnings("unchecked")
  public Map<ID, String> getUuidsFromIds(Collection<ID> ids) {
    Map<ID, String> result = new LinkedHashMap<>();
    for (Object[] row : this.<Object[]>idUuidRows(getIdPropertyName(), ids)) {
      result.put((ID) row[0], (String) row[1]);
    }
    return result;
  }

  /**
   * The given uuids that no entity has.
   */
  public Set<String> getInvalidUuids(Iterable<String> uuids) {
    Set<String> invalid = new LinkedHashSet<>();
    for (String uuid : uuids) {
      invalid.add(uuid);
    }
    // Example: input a, b, a, c becomes {a, b, c}; if only a and c exist, {b} is returned.
    invalid.removeAll(getIdsFromUuids(new ArrayList<>(invalid)).keySet());
    return invalid;
  }

  private <R> List<R> idUuidRows(String property, Collection<?> values) {
    // Since a projection is set, the builder runs a single query, and createInConstraint ORs IN
    // lists of at most 1000. A null or empty collection returns an empty list without querying.
    return new HibernateCriteriaBuilder(getSession(), getEntityName())
        .property(property)
        .parameters(values == null ? Collections.emptyList() : values)
        .projections(Projections.projectionList()
            .add(Projections.id())
            .add(Projections.property(UUID_PROPERTY)))
        .getList();
  }
}
