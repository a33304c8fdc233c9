/*
 * Tells an expression whether one given OIDC settings record applies to the signed-in user. It
 * follows the same selection path as the function that returns the user's settings. The single
 * record is wrapped in a one-element list, and only whether the selector returned something is
 * reported. For the same record and user, this function is true exactly when the other one, given
 * that record alone, returns a non-null value.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.security.auth.oidc.OidcSettingsSelector;
import com.torneno.security.auth.oidc.OidcSpringSecurityContextHelper;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsConverter;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.OidcSettingsDto;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class IsCurrentUserAuthenticateWithOidc extends Function {

    private static final String FN_NAME = "isCurrentUserAuthenticateWithOidc";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final OidcSettingsConverter oidcSettingsConverter;
    private final OidcSettingsSelector oidcSettingsSelector;
    private final ExtendedDataTypeProvider extendedDataTypeProvider;
    private final OidcSpringSecurityContextHelper springSecurityContextHelper;

    public IsCurrentUserAuthenticateWithOidc(OidcSettingsConverter oidcSettingsConverter, OidcSettingsSelector oidcSettingsSelector,
                                             ExtendedDataTypeProvider extendedDataTypeProvider, OidcSpringSecurityContextHelper oidcSpringSecurityContextHelper) {
        this.oidcSettingsConverter = oidcSettingsConverter;
        this.oidcSettingsSelector = oidcSettingsSelector;
        this.extendedDataTypeProvider = extendedDataTypeProvider;
        this.springSecurityContextHelper = oidcSpringSecurityContextHelper;
    }

    @Override
    public Value<Boolean> eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
        // Only args[0] is read, and it must be a single settings record, not a list as in the
        // settings-returning function; the argument count is not checked here, so an empty args
        // array ends in an ArrayIndexOutOfBoundsException.
        OidcSettingsDto dto = new OidcSettingsDto(API.valueToTypedValue(args[0]), extendedDataTypeProvider);
        OidcSettings oidcSettings = oidcSettingsConverter.convertDtoToOidcSettings(dto);

        // Arrays.asList gives a fixed-size one-element list, which fits the list-based selector
        // signature without copying.
        List<OidcSettings> oidcSettingsList = Arrays.asList(oidcSettings);
        Optional<OidcSettings> oidcSettingsOptional = oidcSettingsSelector.selectSettingsForUser(oidcSettingsList, springSecurityContextHelper.getCurrentUsername());

        // True only when the selector chose this record for the current username; an empty
        // Optional gives false.
        return Type.getBooleanValue(oidcSettingsOptional.isPresent());
    }
}
