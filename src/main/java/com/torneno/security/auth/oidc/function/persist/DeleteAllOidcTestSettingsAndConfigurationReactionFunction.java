/*
 * Resets OIDC for tests by deleting every stored settings record and turning off both global
 * switches: OIDC itself and its use for HTTP connected systems. It runs as a reaction identified
 * by its key and refuses callers who are not system administrators.
 */
package com.torneno.security.auth.oidc.function.persist;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.InternalTestingReactionFunction;
import com.torneno.security.auth.oidc.OidcConfiguration;
import com.torneno.security.auth.oidc.persistence.entities.OidcUserProfileService;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * This function is used exclusively for testing purpose. This will delete all the settings of OIDC modules
 * and disable OIDC and its use for HTTP connected systems.
 *
 */
public class DeleteAllOidcTestSettingsAndConfigurationReactionFunction extends InternalTestingReactionFunction {
    private static final String REACTION_KEY = "test_deleteAllOidcSettingsAndConfigurationReaction";

    /**
     * Transient, so these services are left out if the object is serialized; the constructor
     * supplies all three.
     */
    private final transient OidcUserProfileService oidcUserProfileService;
    private final transient OidcSettingsService oidcSettingsService;
    private final transient OidcConfiguration oidcConfiguration;

    public DeleteAllOidcTestSettingsAndConfigurationReactionFunction(
            OidcUserProfileService oidcUserProfileService,
            OidcSettingsService oidcSettingsService,
            OidcConfiguration oidcConfiguration
    ) {
        this.oidcUserProfileService = oidcUserProfileService;
        this.oidcSettingsService = oidcSettingsService;
        this.oidcConfiguration = oidcConfiguration;
    }

    @Override
    public String getKey() {
        return REACTION_KEY;
    }

    /**
     * @return always true
     */
    @Override
    public Value activate(Value[] args) {
        // The privilege check precedes every write, so a rejected caller leaves settings and
        // configuration untouched.
        if (!oidcUserProfileService.isSystemAdministrator()) {
            throw new AppianRuntimeException(ErrorCode.ADMIN_CONSOLE_INSUFFICIENT_PRIVILEGES_SERVICE);
        }
        // Records are deleted before the switches are turned off; if deleteAll throws, both
        // switches keep their current state.
        oidcSettingsService.deleteAll();
        // The two switches are set by separate calls, and both are forced to false regardless of
        // their prior values.
        oidcConfiguration.enable(false);
        oidcConfiguration.setEnableHttpConnectedSystems(false);
        return Value.TRUE;
    }
}
