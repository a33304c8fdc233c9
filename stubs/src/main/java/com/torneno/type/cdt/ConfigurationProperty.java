// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypedValue;

/** The ConfigurationProperty data type: a setting's key, its new value, and whether it changed. */
public class ConfigurationProperty {
    private final String key;
    private final TypedValue value;
    private final boolean updated;

    public ConfigurationProperty(String key, TypedValue value, boolean updated) {
        this.key = key;
        this.value = value;
        this.updated = updated;
    }

    public String getKey() {
        return key;
    }

    public TypedValue getValue() {
        return value;
    }

    public boolean isUpdated() {
        return updated;
    }
}
