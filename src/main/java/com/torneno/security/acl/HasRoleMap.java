package com.torneno.security.acl;

import com.google.common.collect.ImmutableSet;

public interface HasRoleMap extends HasReadOnlyRoleMap {
  public ImmutableSet<Role> getRoles();

  public RoleMap getRoleMap();

  /**
   * Gets {@link RoleMap} owned by an entity that implements this interface.
   * By default the argument is ignored and the plain {@link RoleMap} is returned.
   */
  default public RoleMap getRoleMap(boolean withSpecialRoles) {
      // The default ignores withSpecialRoles, so implementations that distinguish special roles
      // must override this method.
      return getRoleMap();
  }

  /**
   * Gets {@link ProvidesRoleMapEntries} corresponding to {@link RoleMap} owned by an entity that implements this
   * interface.
   */
  @Override
  default public ProvidesRoleMapEntries getRoleMapEntryProvider() {
      // This reuses getRoleMap, so overriding getRoleMap also changes what this method returns.
      return getRoleMap();
  }

  /**
   * Accepts a {@link RoleMap} for an entity
   * that implements this interface.
   */
  public void setRoleMap(RoleMap acl);

  public void discardRoleMap();

  public void setPublic(boolean isPublic);
}
