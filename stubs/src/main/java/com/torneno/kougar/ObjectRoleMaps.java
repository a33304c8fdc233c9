// Stand-in for the process engine's object security store (a host, not rebuilt).
package com.torneno.kougar;

import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The role map of each engine object (by type id and object id). Setting a role map returns, as
 * the engine does, one raw update result (the object, its previous and new map), which goes
 * through the return mapping and so reaches the registered role map update listeners.
 */
public class ObjectRoleMaps {
  private final Map<List<Object>, RoleMap> roleMaps = new ConcurrentHashMap<>();
  private final ReturnConversionMap returnConversionMap = new ReturnConversionMap();

  /** Replaces the object's role map with the given roles. */
  public void setRoleMap(Long typeId, Object objectId, String objectName, boolean isInterface, Role... roles) {
    RoleMap roleMap = copy(new RoleMap() {
      private static final long serialVersionUID = 1L;

      @Override
      public Role[] getRoles() {
        return roles;
      }
    });
    RoleMap previous = roleMaps.put(Arrays.asList(typeId, objectId), roleMap);
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("typeId", typeId);
    result.put("objectId", objectId);
    result.put("objectName", objectName);
    result.put("isInterface", isInterface);
    result.put("previousRoleMap", copy(previous));
    result.put("newRoleMap", copy(roleMap));
    returnConversionMap.roleMapsUpdated(Collections.singletonList(result));
  }

  private static RoleMap copy(RoleMap roleMap) {
    RoleMap copy = new RoleMap();
    if (roleMap != null) {
      copy.mergeWith(roleMap);
    }
    return copy;
  }
}
