/*
 * Reads and sets two OIDC switches, general and HTTP connected systems, and clears everything.
 */
package com.torneno.security.auth.oidc;

public interface OidcConfiguration {

  boolean isEnabled();

  boolean isEnabledForHttpConnectedSystems();

  void clearAll();

  void enable(boolean enabled);

  void setEnableHttpConnectedSystems(boolean enabledForHttpConnectedSystems);
}
