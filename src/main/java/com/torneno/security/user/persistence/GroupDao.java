/*
 * Declares lookups for Group entities keyed by Long id: uuid-to-id translation in both directions,
 * fetching groups by uuid, and finding which uuids are invalid.
 */
package com.torneno.security.user.persistence;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.user.Group;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface GroupDao extends GenericDao<Group, Long> {
  Map<String, Long> getIdsFromUuids(String... groupUuids);
  Map<String, Long> getIdsFromUuids(Collection<String> groupUuids);
  Map<Long, String> getUuidsFromIds(Long... groupIds);
  Map<Long, String> getUuidsFromIds(Collection<Long> groupIds);
  Group getByUuid(String groupUuid);
  Map<String, Group> getUuidToGroupMap(Set<String> groupUuids);
  Set<String> getInvalidUuids(Iterable <String> uuids);
}
