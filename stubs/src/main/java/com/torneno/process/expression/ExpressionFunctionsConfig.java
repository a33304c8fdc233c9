// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.process.expression;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The plug-ins that contribute expression functions, known by their class loader. */
public class ExpressionFunctionsConfig {
    private final Map<ClassLoader, String> pluginKeys = new ConcurrentHashMap<>();

    public void registerPlugin(String pluginKey, ClassLoader classLoader) {
        pluginKeys.put(classLoader, pluginKey);
    }

    /** The key of the plug-in that owns the class loader, or null when no plug-in does. */
    public String getPluginKey(ClassLoader classLoader) {
        for (ClassLoader cl = classLoader; cl != null; cl = cl.getParent()) {
            String key = pluginKeys.get(cl);
            if (key != null) {
                return key;
            }
        }
        return null;
    }
}
