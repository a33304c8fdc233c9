/*
 * Value object pairing a role name with a group uuid. Two roles are equal only when both the name
 * and the uuid match, nulls included. hashCode uses the same two fields, so roles can serve as set
 * or map keys.
 */
package com.torneno.security.authz;

import java.util.Objects;

/**
 * An authorization role: its name and the uuid of the group whose members hold it.
 */
public class Role {

  private final String name;
  private final String groupUuid;

  public Role(String name, String groupUuid) {
    this.name = name;
    this.groupUuid = groupUuid;
  }

  public String getName() {
    return name;
  }

  public String getGroupUuid() {
    return groupUuid;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Role)) {
      return false;
    }
    Role other = (Role) o;
    return Objects.equals(name, other.name) && Objects.equals(groupUuid, other.groupUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, groupUuid);
  }

  @Override
  public String toString() {
    // Shows only the name, so two roles with different groups print the same.
    return name;
  }
}
