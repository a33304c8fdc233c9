/*
 * Supplies the suite base URI and the authentication timeout in milliseconds.
 */
package com.torneno.security.auth.oidc;

public interface OidcSuiteConfiguration {
  String getBaseUri();

  int getAuthTimeoutMilliseconds();
}
