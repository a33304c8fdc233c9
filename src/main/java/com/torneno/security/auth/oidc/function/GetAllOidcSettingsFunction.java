/*
 * Returns every stored OIDC settings record to an expression caller as a list of values, but only
 * when the caller is a system administrator. eval checks privileges first. It then reads all
 * records from OidcSettingsService, converts each one to a DTO with OidcSettingsConverter, and
 * collects the DTO values in a FluentValueList in the order the service returned them.
 */
package com.torneno.security.auth.oidc.function;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentValueList;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsConverter;
import com.torneno.security.auth.oidc.persistence.entities.OidcUserProfileService;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;

import java.util.List;

public class GetAllOidcSettingsFunction extends Function{

    private static final long serialVersionUID = 1L;

    /**
     * FN_ID pairs this name with Domain.SYS.
     */
    private static final String FN_NAME = "admin_getAllOidcSettings";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * These services are transient, so they are left out if the function object is serialized; the
     * constructor supplies all three once.
     */
    private final transient OidcUserProfileService oidcUserProfileService;
    private final transient OidcSettingsService oidcSettingsService;
    private final transient OidcSettingsConverter oidcSettingsConverter;

    public GetAllOidcSettingsFunction(OidcUserProfileService extendedUserProfileService, OidcSettingsService oidcSettingsService, OidcSettingsConverter oidcSettingsConverter) {
        this.oidcUserProfileService = extendedUserProfileService;
        this.oidcSettingsService = oidcSettingsService;
        this.oidcSettingsConverter = oidcSettingsConverter;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // The privilege check runs before any settings are read, so a caller who is not a system
        // administrator gets an exception and sees no data.
        if (!oidcUserProfileService.isSystemAdministrator()) {
            throw new AppianRuntimeException(ErrorCode.ADMIN_CONSOLE_INSUFFICIENT_PRIVILEGES_SERVICE);
        }

        List<OidcSettings> oidcSettingsList = oidcSettingsService.getAllOidcSettings();
        FluentValueList oidcSettingsOutput = FluentValueList.create();

        // When the service returns no records, the loop is skipped and the result is an empty list
        // rather than an error.
        if(CollectionUtils.isNotEmpty(oidcSettingsList)) {
            for(int i=0;i<oidcSettingsList.size();i++) {
                OidcSettings oidcSettings = oidcSettingsList.get(i);
                // Each record is emitted in the OidcSettingsDto shape, the same shape
                // SyncOidcSettingsReactionFunction reads its input as, so this list can be edited
                // and sent back to that reaction.
                oidcSettingsOutput.add(oidcSettingsConverter.convertOidcSettingsToDto(oidcSettings).toValue());
            }
        }
        return oidcSettingsOutput.toValue();
    }
}
