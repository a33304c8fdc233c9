/*
 * Reads one stored set of OIDC settings by friendly name for an admin expression. It checks that
 * the caller is a system administrator and that there is exactly one argument. It then asks
 * OidcSettingsService for an Optional of the settings, and when they are present it converts them
 * to a DTO value with OidcSettingsConverter.
 */
package com.torneno.security.auth.oidc.persistence.service;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsConverter;
import com.torneno.security.auth.oidc.persistence.entities.OidcUserProfileService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Expression function that returns the stored OIDC settings with the given friendly name as a DTO
 * value, or null when there are none. Only system administrators may call it.
 */
public class GetOidcSettingsByFriendlyNameFunction extends Function {

    private static final long serialVersionUID = 1L;

    private static final String FN_NAME = "admin_getOidcSettingsByFriendlyName";
    /**
     * Public id of the function, placed in the system domain and built from FN_NAME.
     */
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final transient OidcUserProfileService oidcUserProfileService;
    private final transient OidcSettingsService oidcSettingsService;
    private final transient OidcSettingsConverter oidcSettingsConverter;

    public GetOidcSettingsByFriendlyNameFunction(OidcUserProfileService oidcUserProfileService, OidcSettingsService oidcSettingsService,
                                                 OidcSettingsConverter oidcSettingsConverter) {
        this.oidcUserProfileService = oidcUserProfileService;
        this.oidcSettingsService = oidcSettingsService;
        this.oidcSettingsConverter = oidcSettingsConverter;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // The privilege check comes first, so a caller who is not an administrator never reaches
        // the argument check or the lookup.
        if (!oidcUserProfileService.isSystemAdministrator()) {
            throw new AppianRuntimeException(ErrorCode.ADMIN_CONSOLE_INSUFFICIENT_PRIVILEGES_SERVICE);
        }
        ParameterCountException.check(value, 1, 1);
        // A null argument is passed to the service as a null name; any other value is turned into
        // its string form, so a non-text argument is looked up by its toString text.
        String friendlyName = value[0].isNull() ? null : value[0].getValue().toString();
        // An empty Optional gives the null Value instead of an error, so an expression can test
        // the result for absence.
        return oidcSettingsService.getOidcSettingsByFriendlyName(friendlyName)
            .<Value>map(settings -> oidcSettingsConverter.convertOidcSettingsToDto(settings).toValue())
            .orElse(Value.getNull());
    }
}
