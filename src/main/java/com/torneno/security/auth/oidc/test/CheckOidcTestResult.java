/*
 * Reports the outcome of the most recent OIDC settings test to the expression language as a
 * system-domain function. It reads that outcome from the shared test state manager, which the test
 * servlet writes to when a test finishes.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

public class CheckOidcTestResult extends Function {
    private static final String FN_NAME = "checkOidcTestResult";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final OidcTestStateManager oidcTestStateManager;

    public CheckOidcTestResult(OidcTestStateManager oidcTestStateManager) {
        this.oidcTestStateManager = oidcTestStateManager;
    }

    @Override
    public Value<Dictionary> eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
        // Arguments are ignored, and the result is always a one-key dictionary such as {success:
        // true}, so callers must read the flag under the key "success" rather than expect a bare
        // boolean.
        Dictionary dict = FluentDictionary.create().put("success", Type.getBooleanValue(oidcTestStateManager.isLastTestSuccessful())).toDictionary();
        return Type.DICTIONARY.valueOf(dict);
    }
}
