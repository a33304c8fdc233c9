package com.torneno.suiteapi.common;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The roles of an object, by role name.
 */
public class RoleMap implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Map<String, Role> roles = new LinkedHashMap<>();

  public RoleMap() {
  }

  /** Adds the groups and users of every role of the other map to the same-named role here. */
  public void mergeWith(RoleMap other) {
    for (Role role : other.getRoles()) {
      Role mine = roles.computeIfAbsent(role.getName(), Role::new);
      mine.getGroupIds().addAll(role.getGroupIds());
      mine.getUsernames().addAll(role.getUsernames());
    }
  }

  public void remove(String roleName) {
    roles.remove(roleName);
  }

  public Role[] getRoles() {
    return roles.values().toArray(new Role[0]);
  }
}
