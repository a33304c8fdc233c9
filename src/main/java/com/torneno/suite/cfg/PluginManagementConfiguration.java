package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Plug-in management (namespace {@code conf.plugins}). */
public class PluginManagementConfiguration extends AbstractConfiguration {
  public static final String NAMESPACE = "conf.plugins";

  public PluginManagementConfiguration() {
    super(NAMESPACE, true);
  }

  /** The keys of the plug-ins allowed to use the encryption service (comma-separated {@code pluginList}). */
  public Set<String> getPluginList() {
    return Collections.unmodifiableSet(new LinkedHashSet<>(getList("pluginList", Collections.<String>emptyList())));
  }
}
