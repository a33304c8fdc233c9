// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A name space of identifiers, e.g. "sys" for system functions, "ui" for form bindings. */
public final class Domain implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<String, Domain> DOMAINS = new ConcurrentHashMap<>();

    public static final Domain SYS = getDomain("sys");

    private final String name;

    private Domain(String name) {
        this.name = name;
    }

    public static Domain getDomain(String name) {
        return DOMAINS.computeIfAbsent(name.toLowerCase(), Domain::new);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
