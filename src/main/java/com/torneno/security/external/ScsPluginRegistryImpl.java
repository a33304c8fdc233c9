/*
 * Builds a typed dictionary of the enabled plugins that are not system plugins. Each entry maps a
 * plugin key to its name, both typed as strings.
 */
package com.torneno.security.external;

import com.torneno.plugins.ContainerManager;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.TypedValues;
import com.atlassian.plugin.Plugin;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ScsPluginRegistryImpl implements ScsPluginRegistry {

  @SuppressWarnings("unchecked")
  @Override
  public TypedValue getNonSystemPlugins() {
    Collection<Plugin> allPlugins = ContainerManager.getInstance().getPluginAccessor().getEnabledPlugins();

    // The linked map keeps the accessor's iteration order in the dictionary; a key seen twice
    // stays in its first position but takes the later name.
    Map<TypedValue, TypedValue> nonSystemPlugins = Collections.synchronizedMap(Maps.<TypedValue, TypedValue>newLinkedHashMap());

    for (Plugin plugin : allPlugins) {
      if (!plugin.isSystemPlugin()) {
        TypedValue keyTv = new TypedValue(AppianTypeLong.STRING, plugin.getKey());
        TypedValue nameTv = new TypedValue(AppianTypeLong.STRING, plugin.getName());
        nonSystemPlugins.put(keyTv, nameTv);
      }
    }

    return TypedValues.tvDictionary(nonSystemPlugins);
  }

}
