package com.torneno.security.acl;

/**
 * The roles of a UI container (a report). Their names are distinct from the other roles' names,
 * which share one lookup map in {@link Roles}.
 */
public enum UiContainerRole {
  ADMINISTRATOR("report_administrator"),
  EDITOR("report_editor"),
  AUDITOR("report_auditor"),
  VIEWER("report_viewer");

  private final String roleName;

  UiContainerRole(String roleName) {
    this.roleName = roleName;
  }

  public String getRoleName() {
    return roleName;
  }
}
