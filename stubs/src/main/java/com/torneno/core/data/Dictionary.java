// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Key-to-value pairs, in insertion order. */
public class Dictionary implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Value<?>> entries = new LinkedHashMap<>();

    public Dictionary put(String key, Value<?> value) {
        entries.put(key, value == null ? Value.getNull() : value);
        return this;
    }

    /** The value under the key, or the null value when the key is absent. */
    public Value getValue(String key) {
        Value<?> v = entries.get(key);
        return v == null ? Value.getNull() : v;
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    public Set<String> getKeys() {
        return entries.keySet();
    }

    public int size() {
        return entries.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dictionary && entries.equals(((Dictionary) o).entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        String sep = "";
        for (Map.Entry<String, Value<?>> e : entries.entrySet()) {
            sb.append(sep).append(e.getKey()).append(": ").append(e.getValue());
            sep = ", ";
        }
        return sb.append(']').toString();
    }
}
