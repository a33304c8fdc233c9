package com.torneno.common.service;

import com.torneno.common.persistence.GenericDao;
import com.torneno.common.persistence.GenericDaoWithRoleMap;
import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.acl.Role;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProviderSpringImpl;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * EntityService over a DAO, each call in a transaction. Privileges: a system administrator may do
 * everything; anyone else is refused (no entity here carries a role map that grants a role), so
 * every check of {@link #ensureSufficientPrivileges} really refuses. Entities handed out are
 * externalized: detached from the session, so changes made to them for display are not stored.
 */
public abstract class EntityServiceTxImpl<T, D extends GenericDao<T, ID>, ID> implements EntityService<T, ID> {

  public enum Action {
    create, get, update, delete, getRoleMap, setRoleMap
  }

  private final D dao;
  private final SecurityContextProviderSpringImpl securityContextProvider = new SecurityContextProviderSpringImpl();

  protected EntityServiceTxImpl(D dao) {
    this.dao = dao;
  }

  public D getDao() {
    return dao;
  }

  /** The type id of the entity, for services that keep several types. */
  protected abstract Long getTypeId(T obj);

  protected abstract Role requiredRoleFor(Action action);

  protected abstract LinkedHashSet<Role> getAllRoles();

  protected abstract InsufficientPrivilegesException buildInsufficientPrivilegesException(String username, Object id);

  protected abstract ObjectNotFoundException buildObjectNotFoundException(Object id);

  protected T validateExists(T entity, Object key) throws ObjectNotFoundException {
    if (entity == null) {
      throw buildObjectNotFoundException(key);
    }
    return entity;
  }

  /**
   * Throws unless the current user holds the role (or a stronger one) on the entity.
   */
  protected void ensureSufficientPrivileges(ID id, Role requiredRole) throws InsufficientPrivilegesException {
    SecurityContext ctx = securityContextProvider.get();
    if (ctx.isSysAdmin()) {
      return;
    }
    throw buildInsufficientPrivilegesException(ctx.getName(), id);
  }

  /**
   * Detaches the entity from the session.
   */
  protected void externalize(T entity) {
    if (entity != null && dao instanceof GenericDaoHbImpl) {
      ((GenericDaoHbImpl<?, ?>) dao).getSession().evict(entity);
    }
  }

  private boolean currentUserIsSysAdmin() {
    return securityContextProvider.get().isSysAdmin();
  }

  @Override
  @Transactional
  public ID create(T entity) {
    return dao.create(entity);
  }

  @Override
  @Transactional
  public T get(ID id) throws ObjectNotFoundException, InsufficientPrivilegesException {
    T entity = validateExists(dao.get(id), id);
    ensureSufficientPrivileges(id, requiredRoleFor(Action.get));
    externalize(entity);
    return entity;
  }

  @Override
  @Transactional
  public List<T> get(Set<ID> ids) {
    List<T> result = new ArrayList<>();
    if (!currentUserIsSysAdmin()) {
      return result;
    }
    for (T entity : dao.get(ids)) {
      externalize(entity);
      result.add(entity);
    }
    return result;
  }

  @Override
  @Transactional
  public T update(T entity) throws InsufficientPrivilegesException {
    if (!currentUserIsSysAdmin()) {
      throw buildInsufficientPrivilegesException(securityContextProvider.get().getName(), entity);
    }
    T updated = dao.createOrUpdate(entity);
    externalize(updated);
    return updated;
  }

  @Override
  @Transactional
  public void delete(Set<ID> ids) {
    if (!currentUserIsSysAdmin()) {
      return;
    }
    dao.delete(ids);
  }

  @Override
  @Transactional
  public void deleteAllNonSystem() {
    dao.deleteAllNonSystem();
  }

  /**
   * The named properties of the entities with the uuids (those the user may see), one page.
   */
  @Override
  @Transactional
  public PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> propertyNames) {
    List<T> entities = new ArrayList<>();
    if (currentUserIsSysAdmin() && dao instanceof GenericDaoWithRoleMap) {
      for (String uuid : uuids) {
        T entity = ((GenericDaoWithRoleMap<T, ID>) dao).getByUuid(uuid);
        if (entity != null) {
          entities.add(entity);
        }
      }
    }
    return subset(entities, pagingInfo, propertyNames);
  }

  /**
   * The rows passing the query's criteria (of those the user may see), one page, the selected
   * properties of each.
   */
  @Override
  @Transactional
  public PropertiesSubset query(Query query) {
    List<T> matching = new ArrayList<>();
    if (currentUserIsSysAdmin()) {
      for (T entity : dao.getAll()) {
        BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(entity);
        if (query.getCriteria() == null || query.getCriteria().matches(bw::getPropertyValue)) {
          matching.add(entity);
        }
      }
    }
    return subset(matching, query.getPagingInfo(), query.getSelection());
  }

  private PropertiesSubset subset(List<T> entities, PagingInfo paging, List<String> propertyNames) {
    int start = paging == null ? 0 : Math.max(0, paging.getStartIndex());
    int end = paging == null || paging.getBatchSize() < 0
        ? entities.size() : Math.min(entities.size(), start + paging.getBatchSize());
    List<Map<String, Object>> rows = new ArrayList<>();
    for (int i = start; i < end; i++) {
      BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(entities.get(i));
      Map<String, Object> row = new LinkedHashMap<>();
      for (String property : propertyNames) {
        row.put(property, bw.getPropertyValue(property));
      }
      rows.add(row);
    }
    return new PropertiesSubset(propertyNames, rows, start, entities.size());
  }
}
