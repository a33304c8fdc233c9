package com.torneno.suiteapi.common;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One role of a role map: the groups (by id) and users (by name) that hold it.
 */
public class Role implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final Set<Long> groupIds = new LinkedHashSet<>();
  private final Set<String> usernames = new LinkedHashSet<>();

  public Role(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Set<Long> getGroupIds() {
    return groupIds;
  }

  public Set<String> getUsernames() {
    return usernames;
  }
}
