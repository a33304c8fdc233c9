/*
 * Tells a form whether a proposed description is already in use. It checks both the OIDC settings
 * passed in by the caller and the descriptions held by SamlValidationValuesList. It returns true
 * as soon as any match is found, and false only after both sources are scanned without one. OIDC
 * entries arrive as a list of values and are read through OidcSettingsDto, while SAML descriptions
 * come from the injected list.
 */
package com.torneno.security.auth.oidc.function;

import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentValueList;
import com.torneno.security.auth.OidcSSOsManager;
import com.torneno.security.auth.oidc.SamlValidationValuesList;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.OidcSettingsDto;

import org.apache.commons.lang3.StringUtils;

/**
 * NOTE: This function guarantees case-insensitive uniqueness validation
 */
public class OidcSamlDescriptionUniquenessValidationFunction extends Function{
    public static final String FN_NAME = "oidcSamlDescriptionUniquenessValidator";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private final SamlValidationValuesList samlValidationValuesList;
    private final ExtendedDataTypeProvider extendedDataTypeProvider;
    private final OidcSSOsManager oidcSSOsManager;

    public OidcSamlDescriptionUniquenessValidationFunction(SamlValidationValuesList samlValidationValuesList, ExtendedDataTypeProvider extendedDataTypeProvider, OidcSSOsManager oidcSSOsManager) {
        this.samlValidationValuesList=samlValidationValuesList;
        this.extendedDataTypeProvider = extendedDataTypeProvider;
        this.oidcSSOsManager = oidcSSOsManager;
    }

    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // The first argument must hold a non-null value, since toString is called on it; the
        // second argument is the list of OIDC settings values to compare against.
        String descriptionValue = value[0].getValue().toString();
        FluentValueList oidcSettingsValueList = FluentValueList.createFromExisting(value[1]);

        // Each element is converted to a typed value and wrapped in a DTO only to read its
        // description; nothing is persisted.
        for(Value oidcSettingsValue: oidcSettingsValueList){
            OidcSettingsDto dto = new OidcSettingsDto(API.valueToTypedValue(oidcSettingsValue), extendedDataTypeProvider);
            // descriptionValue is never null here, so an entry with a null description never
            // matches; for example, Corp SSO matches corp sso.
            if(StringUtils.equalsIgnoreCase(dto.getDescription(),descriptionValue)){
                return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
            }
        }
        // The SAML descriptions are read only when no OIDC entry matched, because the loop above
        // returns on the first match.
        for(String description: samlValidationValuesList.getDescriptionList()) {
            if(StringUtils.equalsIgnoreCase(description,descriptionValue)){
                return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
            }
        }
        // False is reached only when neither source held the description under any letter case.
        return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }
}
