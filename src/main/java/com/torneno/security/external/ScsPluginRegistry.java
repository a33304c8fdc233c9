package com.torneno.security.external;

import com.torneno.suiteapi.type.TypedValue;

/**
 * Keys and values in the dictionary are both text: plugin key to plugin name.
 */
public interface ScsPluginRegistry {

  /**
   * Get all allowed (i.e. non-system) plugins
   * @return dictionary of plugin keys mapped to their respective names
     */
  TypedValue getNonSystemPlugins();
}
