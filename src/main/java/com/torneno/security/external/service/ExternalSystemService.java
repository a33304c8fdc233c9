/*
 * Declares the service contract for external systems. It covers lookups by key, name, id and UUID,
 * and storage of secured attribute values at two scopes: one shared by the system and one per
 * user. SecureCredentialsStoreImpl finds a system with getByKey, then reads each attribute's value
 * through the two retrieve methods, keyed by attribute id. The clear methods remove stored values
 * at narrowing scopes: every value, one system's values, one system's user values, the current
 * user's values for a system, or all values for a named user.
 */
package com.torneno.security.external.service;

import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.service.EntityService;
import com.torneno.core.design.HasDatatypeColumn;
import com.torneno.core.design.UsesLatestVersionOfRulesAndDatatypes;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.AppianObjectEntityService;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ExternalSystemService
    extends EntityService<ExternalSystem, Long>, AppianObjectEntityService, UsesLatestVersionOfRulesAndDatatypes<ExternalSystem>, HasDatatypeColumn {

  List<ExternalSystem> getAll(PagingInfo pagingInfo);

  Map<Long, String> getUuidsFromIds(Long[] ids);

  Map<String, Long> getIdsFromUuids(String[] uuids);

  ExternalSystem getByKey(String key) throws ObjectNotFoundException;

  ExternalSystem getByName(String name) throws ObjectNotFoundException;

  void storeSystemSecuredValue(SecuredAttribute securedAttribute, String plaintextValue);

  /**
   * SecureCredentialsStoreImpl treats a null result as no stored value and leaves that attribute's
   * key out of its map.
   */
  String retrieveSystemSecuredValueByAttributeId(Long id) throws ObjectNotFoundException;

  void deleteSystemSecuredValue(SecuredAttribute securedAttribute);

  void storeUserSecuredValue(SecuredAttribute securedAttribute, String plaintextValue);

  String retrieveUserSecuredValueByAttributeId(Long id) throws ObjectNotFoundException;

  Map<Long, String> retrieveUserSecuredValuesMap();

  void clearUserSecuredValues(ExternalSystem externalSystem);

  void clearUserSecuredValuesForCurrentUser(ExternalSystem externalSystem);

  void clearAllUserSecuredValues(String username);

  void clearSystemSecuredValues(ExternalSystem externalSystem);

  void clearSecuredValues(ExternalSystem externalSystem);

  void clearAllSecuredValues();

  void updateSystemSecuredValues(Cryptographer decryptor);

  void updateUserSecuredValues(Cryptographer decryptor);

  /**
   * Bulk delete of external systems for a set of ids
   */
  void delete(Set<Long> ids);

  ExternalSystem updateAllowAdministrator(ExternalSystem externalSystem) throws InsufficientPrivilegesException;
}
