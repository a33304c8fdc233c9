package com.torneno.common.service;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;
import java.util.Set;

/**
 * Privilege-checked access to the entities of one type.
 */
public interface EntityService<T, ID> {
  ID create(T entity);

  T get(ID id) throws ObjectNotFoundException, InsufficientPrivilegesException;

  /**
   * The entities with the given ids that the current user may see.
   */
  List<T> get(Set<ID> ids);

  T update(T entity) throws InsufficientPrivilegesException;

  void delete(Set<ID> ids);

  void deleteAllNonSystem();

  PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> propertyNames);

  PropertiesSubset query(Query query);
}
