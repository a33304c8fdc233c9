// Stand-in for the plugin container's plugin type (com.atlassian.plugin, not served by Maven Central).
package com.atlassian.plugin;

public interface Plugin {

  String getKey();

  String getName();

  /** True for plugins that ship with the platform itself. */
  boolean isSystemPlugin();
}
