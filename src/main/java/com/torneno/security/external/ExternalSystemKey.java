package com.torneno.security.external;

/**
 * Minimal key-only information for an external system.
 */
public interface ExternalSystemKey {
  /**
   * Implementations return the underlying external system's key, as ExternalSystemFacadeImpl does.
   */
  public String getKey();
}
