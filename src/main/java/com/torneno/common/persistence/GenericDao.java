package com.torneno.common.persistence;

import java.util.List;
import java.util.Set;

/**
 * Basic data access for one entity type keyed by ID.
 */
public interface GenericDao<T, ID> {

  /**
   * Saves a new entity and returns its id.
   */
  ID create(T entity);

  /**
   * Returns null when no entity has the id.
   */
  T get(ID id);

  /**
   * Entities with the given ids; ids with no entity are skipped.
   */
  List<T> get(Set<ID> ids);

  List<T> getAll();

  void update(T entity);

  /**
   * Saves a new entity or merges an existing one, and returns the stored instance.
   */
  T createOrUpdate(T entity);

  /**
   * An unknown id deletes nothing.
   */
  void delete(ID id);

  void delete(Set<ID> ids);

  void deleteAll();

  /**
   * Deletes every entity except the system ones (see {@link SystemObject}).
   */
  void deleteAllNonSystem();

  void flush();
}
