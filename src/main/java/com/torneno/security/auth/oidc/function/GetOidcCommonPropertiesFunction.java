/*
 * Reports the two global OIDC switches to a system administrator as a dictionary value: whether
 * OIDC is enabled, and whether it is enabled for HTTP connected systems. Both are read live from
 * OidcConfiguration on each call, and UpdateOidcCommonPropertiesReactionFunction writes the same
 * two switches.
 */
package com.torneno.security.auth.oidc.function;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.security.auth.oidc.OidcConfiguration;
import com.torneno.security.auth.oidc.persistence.entities.OidcUserProfileService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class GetOidcCommonPropertiesFunction extends Function{
    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "admin_getOidcCommonProperties";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Transient, so these services are left out if the function object is serialized; the
     * constructor supplies them.
     */
    private final transient OidcConfiguration oidcConfiguration;
    private final transient OidcUserProfileService oidcUserProfileService;

    public GetOidcCommonPropertiesFunction(OidcConfiguration oidcConfiguration, OidcUserProfileService oidcUserProfileService) {
        this.oidcConfiguration=oidcConfiguration;
        this.oidcUserProfileService=oidcUserProfileService;
    }

    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
            throws ScriptException
    {
        // Non-administrators are rejected before the configuration is read.
        if (!oidcUserProfileService.isSystemAdministrator()) {
            throw new AppianRuntimeException(ErrorCode.ADMIN_CONSOLE_INSUFFICIENT_PRIVILEGES_SERVICE);
        }

        FluentDictionary oidcCommonProperties = FluentDictionary.create();
        // The output keys are enabled and httpConnectedSystemsEnabled. The update reaction expects
        // oidcEnabled for the first switch, so a form that sends this dictionary back must rename
        // that one key.
        oidcCommonProperties.put("enabled", Type.getBooleanValue(oidcConfiguration.isEnabled()));
        oidcCommonProperties.put("httpConnectedSystemsEnabled", Type.getBooleanValue(oidcConfiguration.isEnabledForHttpConnectedSystems()));

        return oidcCommonProperties.toValue();
    }
}
