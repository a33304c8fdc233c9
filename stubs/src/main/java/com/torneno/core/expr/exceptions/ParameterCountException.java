// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr.exceptions;

/** A function got too few or too many arguments. */
public class ParameterCountException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public ParameterCountException(String message) {
        super(message);
    }

    public static void check(Object[] args, int min, int max) {
        int n = args == null ? 0 : args.length;
        if (n < min || n > max) {
            throw new ParameterCountException(min == max
                ? "Expected " + min + " parameter(s), got " + n
                : "Expected between " + min + " and " + max + " parameters, got " + n);
        }
    }
}
