// Stand-in for the process engine's smart-node schema configuration (a host, not rebuilt).
package com.torneno.process.admin;

import com.atlassian.plugin.Plugin;
import com.torneno.plugins.ContainerManager;

/** Knows which plugin contributed the smart nodes loaded by a class loader. */
public class LoadSmartNodeACSchemas {

  /**
   * The key of the enabled, non-system plugin whose classes the given class loader loaded, or null
   * when the loader belongs to no such plugin.
   */
  public String getPluginKey(ClassLoader classLoader) {
    if (classLoader == null) {
      return null;
    }
    for (Plugin plugin : ContainerManager.getInstance().getPluginAccessor().getEnabledPlugins()) {
      if (!plugin.isSystemPlugin() && plugin.getClass().getClassLoader() == classLoader) {
        return plugin.getKey();
      }
    }
    return null;
  }
}
