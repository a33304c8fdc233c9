package com.torneno.security.external;

/**
 * Callers must handle a null key, for calls that do not come from a plugin.
 */
public interface PluginKeyProvider {

  /**
   * Get the key from the plugin by the current class loader.
   * @return plugin key if successfully retrieved, otherwise null
   */
  String getPluginKey();

}
