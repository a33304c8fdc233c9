// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A bean that hands its functions to the function repository. */
public class FunctionSupplier {
    private final Map<Id, Function> functions;

    public FunctionSupplier(Map<Id, Function> functions) {
        this.functions = Collections.unmodifiableMap(new LinkedHashMap<>(functions));
    }

    public Map<Id, Function> getFunctions() {
        return functions;
    }
}
