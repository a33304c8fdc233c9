// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Id;

import java.util.LinkedHashMap;
import java.util.Map;

/** Identifier-to-value bindings of an evaluation. */
public class AppianBindings {
    private final Map<Id, Object> bindings = new LinkedHashMap<>();

    public void put(Id id, Object value) {
        bindings.put(id, value);
    }

    public Object get(Id id) {
        return bindings.get(id);
    }
}
