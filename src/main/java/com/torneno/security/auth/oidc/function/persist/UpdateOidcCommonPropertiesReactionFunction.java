/*
 * Sets the two global OIDC switches from a dictionary submitted by a system administrator, acting
 * as the write-side counterpart of GetOidcCommonPropertiesFunction. activate checks privileges,
 * reads both booleans from its single dictionary argument, writes them to OidcConfiguration, and
 * returns true.
 */
package com.torneno.security.auth.oidc.function.persist;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.security.auth.oidc.OidcConfiguration;
import com.torneno.security.auth.oidc.persistence.entities.OidcUserProfileService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class UpdateOidcCommonPropertiesReactionFunction implements ReactionFunction{
    private static final String REACTION_KEY = "admin_UpdateOidcCommonPropertiesReaction";
    /**
     * Input key for the OIDC switch. The read function reports the same switch under enabled, so
     * the two dictionaries differ in this one key.
     */
    private static final String OIDC_ENABLED_KEY = "oidcEnabled";
    private static final String HTTP_CONNECTED_SYSTEMS_ENABLED_KEY = "httpConnectedSystemsEnabled";

    private final transient OidcConfiguration oidcConfiguration;
    private final transient OidcUserProfileService oidcUserProfileService;

    public UpdateOidcCommonPropertiesReactionFunction(OidcConfiguration oidcConfiguration, OidcUserProfileService oidcUserProfileService) {
        this.oidcConfiguration=oidcConfiguration;
        this.oidcUserProfileService=oidcUserProfileService;
    }

    @Override
    public String getKey() {
        return REACTION_KEY;
    }

    @Override
    public Value activate(Value[] value) {
        // Non-administrators are rejected before anything is read or written.
        if (!oidcUserProfileService.isSystemAdministrator()) {
            throw new AppianRuntimeException(ErrorCode.ADMIN_CONSOLE_INSUFFICIENT_PRIVILEGES_SERVICE);
        }
        ParameterCountException.check(value, 1, 1);
        // The sole argument must be a Dictionary; any other value fails this cast with a
        // ClassCastException.
        Dictionary oidcCommonProperties = (Dictionary) value[0].getValue();
        // Both values are read before either switch is written, so a failure reading the second
        // key leaves the configuration unchanged.
        boolean oidcEnabled = oidcCommonProperties.getValue(OIDC_ENABLED_KEY).booleanValue();
        boolean httpSystemsEnabled = oidcCommonProperties.getValue(HTTP_CONNECTED_SYSTEMS_ENABLED_KEY).booleanValue();
        // The switches are written in two separate calls; if the second call throws, the OIDC
        // switch has already changed.
        oidcConfiguration.enable(oidcEnabled);
        oidcConfiguration.setEnableHttpConnectedSystems(httpSystemsEnabled);
        // Returns true after both writes succeed; failures surface as exceptions, never as false.
        return Value.TRUE;
    }
}
