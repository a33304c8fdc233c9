/*
 * Picks, from a list of OIDC settings passed in by an expression, the configuration that applies
 * to the signed-in user. Each list element is wrapped in a DTO and converted to the persistence
 * entity. The entity list then goes, together with the current username, to the settings selector.
 * If a record is chosen, it is converted back into a DTO value; otherwise the function returns
 * null.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentValueList;
import com.torneno.security.auth.oidc.OidcSettingsSelector;
import com.torneno.security.auth.oidc.OidcSpringSecurityContextHelper;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsConverter;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.OidcSettingsDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class GetCurrentUserOidcSettings extends Function {
    private static final long serialVersionUID = 1L;

    private static final String FN_NAME = "getCurrentUserOidcSettings";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * The collaborators are transient, so if this function is ever serialized they are skipped and
     * come back null on the copy; only the instance built by the constructor can evaluate.
     */
    private final transient OidcSettingsConverter oidcSettingsConverter;
    private final transient OidcSettingsSelector oidcSettingsSelector;
    private final transient ExtendedDataTypeProvider extendedDataTypeProvider;
    private final transient OidcSpringSecurityContextHelper springSecurityContextHelper;

    public GetCurrentUserOidcSettings(OidcSettingsConverter oidcSettingsConverter, OidcSettingsSelector oidcSettingsSelector, ExtendedDataTypeProvider extendedDataTypeProvider,
                                   OidcSpringSecurityContextHelper springSecurityContextHelper) {
        this.oidcSettingsConverter = oidcSettingsConverter;
        this.oidcSettingsSelector = oidcSettingsSelector;
        this.extendedDataTypeProvider = extendedDataTypeProvider;
        this.springSecurityContextHelper = springSecurityContextHelper;
    }

    @Override
    public Value<?> eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
        // Only the first argument is read, and it is treated as a list whose elements are
        // individual settings records; any further arguments are ignored.
        FluentValueList oidcSettingsValueList = FluentValueList.createFromExisting(args[0]);

        List<OidcSettings> oidcSettingsList = new ArrayList<>();

        for (Value<?> oidcSettingsValue : oidcSettingsValueList) {
            // Each element goes through the DTO before conversion, so every record is read with
            // the types from the extended data type provider before the selector sees it.
            OidcSettingsDto dto = new OidcSettingsDto(API.valueToTypedValue(oidcSettingsValue), extendedDataTypeProvider);
            oidcSettingsList.add(oidcSettingsConverter.convertDtoToOidcSettings(dto));
        }

        // The selector alone decides which entry applies to the current username, including which
        // one wins when several could match.
        Optional<OidcSettings> oidcSettings = oidcSettingsSelector.selectSettingsForUser(oidcSettingsList, springSecurityContextHelper.getCurrentUsername());
        if (oidcSettings.isPresent()) {
            return oidcSettingsConverter.convertOidcSettingsToDto(oidcSettings.get()).toValue();
        }

        // When the selector returns nothing, the result is a null value rather than an empty DTO,
        // so callers must test for null.
        return Value.getNull();
    }

}
