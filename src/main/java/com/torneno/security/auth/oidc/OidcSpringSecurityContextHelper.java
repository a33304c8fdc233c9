/*
 * Supplies the current username as a string, hiding how it is looked up.
 */
package com.torneno.security.auth.oidc;

public interface OidcSpringSecurityContextHelper {
  String getCurrentUsername();
}
