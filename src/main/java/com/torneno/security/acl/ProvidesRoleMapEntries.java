package com.torneno.security.acl;

import java.util.Map;
import java.util.Set;

/**
 * Gives read access to role map entries, both keyed by Role and as a plain set.
 */
public interface ProvidesRoleMapEntries {
  /**
   * Retrieve mapping from {@link Role} to {@link RoleMapEntry}
   * @return Map from {@link Role} to {@link RoleMapEntry}
   */
  Map<Role, RoleMapEntry> getEntriesByRole();

  /**
   * Retrieve {@link RoleMapEntry}s for the object.
   * @return {@link Set} of {@link RoleMapEntry}s
   */
  Set<RoleMapEntry> getEntries();

  /**
   * Indicates if the {@link RoleMap} has any {@link RoleMapEntry}s
   * @return True if the {@link RoleMap} is empty, false if it is not empty
   */
  boolean isEmpty();
}
