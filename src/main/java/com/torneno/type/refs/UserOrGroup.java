package com.torneno.type.refs;

/**
 * Either a user or a group reference.
 */
public class UserOrGroup {
  private Object value;

  public UserOrGroup() {
  }

  public UserOrGroup(UserRef user) {
    this.value = user;
  }

  public UserOrGroup(GroupRef group) {
    this.value = group;
  }

  public Object getValue() {
    return value;
  }
}
