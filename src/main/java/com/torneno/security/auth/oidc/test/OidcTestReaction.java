/*
 * Reaction registered under the key "testOidcSettings". It takes one settings record from the
 * caller, converts it through the DTO into the persistence entity, and stores it in the test state
 * manager as the data for the next test. Test-mode lookups and the test servlet later read that
 * data from the same manager.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.core.API;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsConverter;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.OidcSettingsDto;

public class OidcTestReaction implements ReactionFunction {
    private final ExtendedDataTypeProvider extendedDataTypeProvider;
    private final OidcTestStateManager oidcTestStateManager;
    private final OidcSettingsConverter oidcSettingsConverter;

    public OidcTestReaction(ExtendedDataTypeProvider extendedDataTypeProvider, OidcTestStateManager oidcTestStateManager, OidcSettingsConverter oidcSettingsConverter) {
        this.extendedDataTypeProvider = extendedDataTypeProvider;
        this.oidcTestStateManager = oidcTestStateManager;
        this.oidcSettingsConverter = oidcSettingsConverter;
    }

    @Override
    public String getKey() {
        return "testOidcSettings";
    }

    @Override
    public Value<Boolean> activate(Value[] args) {
        // The bounds 1 and 1 allow exactly one argument, and the check runs before anything is
        // converted or stored.
        ParameterCountException.check(args, 1, 1);

        OidcSettingsDto dto = new OidcSettingsDto(API.valueToTypedValue(args[0]), extendedDataTypeProvider);
        OidcSettings oidcSettings = oidcSettingsConverter.convertDtoToOidcSettings(dto);
        oidcTestStateManager.setOidcTestData(new OidcTestData(oidcSettings));

        // There is no false result: TRUE is returned once storing completes, and a failed
        // conversion or store surfaces as an exception instead.
        return Value.TRUE;
    }
}
