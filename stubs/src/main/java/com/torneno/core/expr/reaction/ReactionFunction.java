// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

/** A function with side effects, run when a form saves; found by its key. */
public interface ReactionFunction {
    String getKey();

    Value activate(Value[] args);
}
