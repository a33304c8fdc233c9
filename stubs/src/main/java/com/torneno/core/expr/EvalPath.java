// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr;

import java.io.Serializable;

/** Where in an expression an evaluation happens; the example starts at the top. */
public class EvalPath implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String path;

    public EvalPath(String path) {
        this.path = path;
    }

    public static EvalPath root(String functionName) {
        return new EvalPath(functionName);
    }

    @Override
    public String toString() {
        return path;
    }
}
