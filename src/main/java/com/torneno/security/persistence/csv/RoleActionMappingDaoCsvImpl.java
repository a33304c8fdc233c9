/*
 * Loads role-to-action pairs from a CSV resource and keeps two static immutable indexes, role to
 * actions and action to roles, which both lookups and ActionDaoCsvImpl read. Loading is lazy:
 * whichever cache getter runs first fills both maps in one pass. Names with no rows yield an empty
 * set rather than null.
 */
package com.torneno.security.persistence.csv;

import com.torneno.security.persistence.RoleActionMappingDao;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoleActionMappingDaoCsvImpl implements RoleActionMappingDao {

  @VisibleForTesting
  public static final String FILE_NAME = "roleName-to-actionName.csv";
  private static final String FILE_PATH = "appian/security/authz/" + FILE_NAME;
  private static Map<String, Set<String>> cachedRoleToActions;
  private static Map<String, Set<String>> cachedActionToRoles;

  /**
   * Each row needs at least two columns, role then action; duplicate rows collapse in the sets,
   * and any failure, such as a row that is too short, is wrapped in IllegalStateException.
   */
  private static void loadAndCacheRolesAndActions() {
    try {
      Map<String, Set<String>> roleToActions = new HashMap<>();
      Map<String, Set<String>> actionToRoles = new HashMap<>();
      List<String[]> csvValues = CsvReader.readCsv(FILE_PATH);
      for (String[] csv : csvValues){
        String roleName = csv[0];
        String actionName = csv[1];

        // Update roleToActions
        roleToActions.computeIfAbsent(roleName, k -> new HashSet<>())
            .add(actionName);
        
        // Update actionToRoles
        actionToRoles.computeIfAbsent(actionName, k -> new HashSet<>())
            .add(roleName);
      }

      // Build the roleToActions
      ImmutableMap.Builder<String, Set<String>> bRoleToActions = ImmutableMap.builder();
      for (Map.Entry<String, Set<String>> mapping : roleToActions.entrySet()) {
        // Copying into ImmutableSet keeps callers from changing the cached sets; for example, rows
        // (admin, edit), (admin, view), (viewer, view) give admin→{edit, view} and view→{admin,
        // viewer}.
        bRoleToActions.put(mapping.getKey(), ImmutableSet.copyOf(mapping.getValue()));
      }
      cachedRoleToActions = bRoleToActions.build();

      // Build the actionToRoles
      ImmutableMap.Builder<String, Set<String>> bActionToRoles = ImmutableMap.builder();
      for (Map.Entry<String, Set<String>> mapping : actionToRoles.entrySet()) {
        bActionToRoles.put(mapping.getKey(), ImmutableSet.copyOf(mapping.getValue()));
      }
      cachedActionToRoles = bActionToRoles.build();

    } catch (Exception e) {
      throw new IllegalStateException("Could not get the list of authorization roles/actions.", e);
    }
  }

  /**
   * Triggers the shared load on first use; after that it returns the already built immutable map.
   */
  static Map<String, Set<String>> getCachedRoleToActions() {
    if (cachedRoleToActions == null) {
      loadAndCacheRolesAndActions();
    }
    return cachedRoleToActions;
  }

  static Map<String, Set<String>> getCachedActionToRoles() {
    if (cachedActionToRoles == null) {
      loadAndCacheRolesAndActions();
    }
    return cachedActionToRoles;
  }

  @Override
  public Set<String> getRolesForAction(String actionName) {
    Set<String> roleNames = getCachedActionToRoles().get(actionName);
    // An unknown action name maps to an immutable empty set, so callers need no null check.
    return roleNames == null ? Collections.emptySet() : roleNames;
  }

  @Override
  public Set<String> getActionsForRole(String roleName) {
    Set<String> actionNames = getCachedRoleToActions().get(roleName);
    return actionNames == null ? Collections.emptySet() : actionNames;
  }

}
