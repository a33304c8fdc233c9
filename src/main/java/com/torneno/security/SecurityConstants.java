/*
 * Holds fixed strings for the built-in administrator account, its default password, the anonymous
 * user name and the authentication path; it cannot be instantiated.
 */
package com.torneno.security;

public final class SecurityConstants {
  private SecurityConstants() {
    // Prevent our constants class from being instantiated
  }

  public static final String ADMIN_USERNAME = "Administrator";
  public static final String ADMIN_UUID = "SYSTEM_ADMINISTRATOR_USER0";
  public static final String ADMIN_DEFAULT_PASSWORD = "admin";
  public static final String ANONYMOUS_USERNAME = "ANONYMOUS";

  public static final String AUTH_PATH = "/auth";

}
