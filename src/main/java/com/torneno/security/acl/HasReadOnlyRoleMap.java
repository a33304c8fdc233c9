package com.torneno.security.acl;

/**
 * This is a read-only view with no setters; HasRoleMap adds the mutating methods on top of it.
 */
public interface HasReadOnlyRoleMap {
  String PROP_ROLE_MAP_ENTRIES = "roleMapEntries";

  public boolean isPublic();

  /**
   * Gets the name of the default role if this is a public object. This should be a role that is suitable for once
   * 'everyone' has access to something without specific authorization being performed (aka guests).
   */
  public String getFallbackRoleName();

  /**
   * Gets {@link ProvidesRoleMapEntries} corresponding to {@link RoleMap} owned by an entity that implements this
   * interface. This method returns the same object that {@link com.torneno.security.acl.HasRoleMap#getRoleMap()}
   * does.
   */
  public ProvidesRoleMapEntries getRoleMapEntryProvider();
}
