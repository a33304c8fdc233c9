package com.torneno.rdbms.hb;

import com.torneno.common.persistence.GenericDaoWithRoleMap;

import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;

/**
 * GenericDaoHbImpl for entities that carry a role map and a uuid. "With context" means with the
 * lazy associations (such as the role map) loaded, so the entities can be used after the session.
 */
public abstract class GenericDaoWithRoleMapHbImpl<T, ID> extends GenericDaoHbImpl<T, ID>
    implements GenericDaoWithRoleMap<T, ID> {

  public GenericDaoWithRoleMapHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public List<T> getAllWithContext() {
    return initialize(getAll());
  }

  public List<T> getWithContext(Set<ID> ids) {
    return initialize(get(ids));
  }

  private List<T> initialize(List<T> entities) {
    org.hibernate.metadata.ClassMetadata md =
        getDaoContext().getSessionFactory().getClassMetadata(getEntityName());
    for (T entity : entities) {
      for (String property : md.getPropertyNames()) {
        Hibernate.initialize(md.getPropertyValue(entity, property));
      }
    }
    return entities;
  }
}
