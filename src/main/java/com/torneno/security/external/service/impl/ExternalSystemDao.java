/*
 * Declares persistence lookups for external systems on top of the generic role-map DAO. They cover
 * UUID, key, name, and batch id-to-UUID maps, and ExternalSystemDaoJpaImpl implements them on
 * Hibernate.
 */
package com.torneno.security.external.service.impl;

import com.torneno.common.persistence.GenericDaoWithRoleMap;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;

import java.util.Map;

public interface ExternalSystemDao extends GenericDaoWithRoleMap<ExternalSystem, Long> {
  ExternalSystem getByUuid(String uuid);

  ExternalSystem getByKey(String key);

  ExternalSystem getByName(String name);

  SecuredAttribute getAttributeById(Long id);

  Map<Long, String> getUuidsFromIds(Long... ids);

  Map<String, Long> getIdsFromUuids(String... uuids);
}
