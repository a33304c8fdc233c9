// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

/** An expression function: evaluates its arguments to a value. */
public abstract class Function implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException;
}
