package com.torneno.security.persistence;

import com.torneno.security.authz.Role;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Looks up authorization roles, either all of them or those tied to given group uuids.
 */
public interface RoleDao {

  /**
   * Returns all roles assigned to the group uuids passed in.
   */
  Set<Role> getRolesForGroupUuids(Collection<String> groupUuids);

  /**
   * Returns all roles.
   */
  List<Role> getAll();

}
