// Stand-in for the legacy portal's constants (a host, not rebuilt).
package com.torneno.ap2;

public final class Constants {

  private Constants() {
  }

  /** The group whose members administer the portal when the servlet context names none. */
  public static final Long PORTAL_ADMIN_GROUP_ID = 1L;
}
