// Stand-in for the platform's plugin container (a host, not rebuilt).
package com.torneno.plugins;

import com.atlassian.plugin.PluginAccessor;

public final class ContainerManager {

  private static final ContainerManager INSTANCE = new ContainerManager();

  private final PluginAccessor pluginAccessor = new PluginAccessor(ContainerManager.class.getClassLoader());

  private ContainerManager() {
  }

  public static ContainerManager getInstance() {
    return INSTANCE;
  }

  public PluginAccessor getPluginAccessor() {
    return pluginAccessor;
  }
}
