// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.suiteapi.type;

import java.io.Serializable;

/** A registered data type: id and name. */
public class Datatype implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String name;

    public Datatype(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
