// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

/** An identifier in a domain; names compare without regard to case, as the engine does. */
public final class Id implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Domain domain;
    private final String name;

    public Id(Domain domain, String name) {
        this.domain = domain;
        this.name = name;
    }

    public Domain getDomain() {
        return domain;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && domain == ((Id) o).domain && name.equalsIgnoreCase(((Id) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, name.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return domain + "!" + name;
    }
}
