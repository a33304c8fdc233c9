package com.torneno.suiteapi.administration;

import java.io.Serializable;

/**
 * What the user may do in the administration console.
 */
public class AdminConsolePermissions implements Serializable {
  private static final long serialVersionUID = 1L;

  private final boolean view;

  public AdminConsolePermissions(boolean view) {
    this.view = view;
  }

  public boolean isView() {
    return view;
  }
}
