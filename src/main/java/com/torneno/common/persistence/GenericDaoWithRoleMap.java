package com.torneno.common.persistence;

import java.util.List;
import java.util.Map;

/**
 * A GenericDao over entities that carry a role map and a uuid.
 */
public interface GenericDaoWithRoleMap<T, ID> extends GenericDao<T, ID> {

  /**
   * Every entity, with its role map loaded.
   */
  List<T> getAllWithContext();

  T getByUuid(String uuid);

  Map<ID, String> getUuidsFromIds(ID... ids);

  Map<String, ID> getIdsFromUuids(String... uuids);
}
