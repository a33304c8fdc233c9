// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.process.common.presentation;

/** One configured JSON-RPC object: the name it is registered under and its class. */
public class JSONFunction {
    private final String name;
    private final Class<? extends JSONCallableObject> javaClass;

    public JSONFunction(String name, Class<? extends JSONCallableObject> javaClass) {
        this.name = name;
        this.javaClass = javaClass;
    }

    public String getName() {
        return name;
    }

    public Class<? extends JSONCallableObject> getJavaClass() {
        return javaClass;
    }
}
