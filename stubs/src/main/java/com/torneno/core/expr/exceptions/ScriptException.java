// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr.exceptions;

/** An evaluation failed. */
public class ScriptException extends Exception {
    private static final long serialVersionUID = 1L;

    public ScriptException(String message) {
        super(message);
    }

    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
