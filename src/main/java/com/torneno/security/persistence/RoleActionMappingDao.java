package com.torneno.security.persistence;

import java.util.Set;

/**
 * Two-way lookup between role names and action names.
 */
public interface RoleActionMappingDao {

  /**
   * Returns the names of all the roles that grant the given action.
   */
  Set<String> getRolesForAction(String actionName);

  /**
   * Returns the names of all the actions that the given role grants.
   */
  Set<String> getActionsForRole(String roleName);

}
