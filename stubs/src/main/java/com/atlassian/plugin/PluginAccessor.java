// Stand-in for the plugin container's plugin accessor (com.atlassian.plugin, not served by Maven Central).
package com.atlassian.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ServiceLoader;

/** Lists the plugins on the class path: each is a {@link Plugin} named in META-INF/services. */
public class PluginAccessor {

  private final ClassLoader classLoader;

  public PluginAccessor(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public Collection<Plugin> getEnabledPlugins() {
    Collection<Plugin> plugins = new ArrayList<>();
    for (Plugin p : ServiceLoader.load(Plugin.class, classLoader)) {
      plugins.add(p);
    }
    return Collections.unmodifiableCollection(plugins);
  }
}
