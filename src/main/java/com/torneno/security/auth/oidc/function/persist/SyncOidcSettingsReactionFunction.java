/*
 * Updates the stored OIDC settings from the list a system administrator submits and reports
 * whether the sign-in page changed as a result. activate turns each submitted value into an
 * OidcSettingsDto, stamps it with its 1-based list position as priority, and converts it to an
 * OidcSettings entity. It then hands the whole list to OidcSettingsService.updateAll together with
 * the uniqueness and sign-in page adapters. The order the caller sends therefore becomes the
 * priority order.
 */
package com.torneno.security.auth.oidc.function.persist;

import com.torneno.core.API;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.util.FluentValueList;
import com.torneno.security.auth.oidc.SignInPageUpdateAdapter;
import com.torneno.security.auth.oidc.UniquenessValidatorAdapter;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsConverter;
import com.torneno.security.auth.oidc.persistence.entities.OidcUserProfileService;
import com.torneno.security.auth.oidc.persistence.model.OidcUpdateResults;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.OidcSettingsDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates the stored OIDC settings from the given list, assigning priorities in list order.
 *
 */
public class SyncOidcSettingsReactionFunction implements ReactionFunction{
    private static final String REACTION_KEY = "admin_syncOidcSettingsReaction";

    /**
     * Transient, so these services are left out if the function object is serialized; all six come
     * from the constructor.
     */
    private final transient OidcUserProfileService oidcUserProfileService;
    private final transient ExtendedDataTypeProvider extendedDataTypeProvider;
    private final transient OidcSettingsService oidcSettingsService;
    private final transient OidcSettingsConverter oidcSettingsConverter;
    private final transient UniquenessValidatorAdapter uniquenessValidatorAdapter;
    private final transient SignInPageUpdateAdapter signInPageUpdateAdapter;

    public SyncOidcSettingsReactionFunction(OidcUserProfileService oidcUserProfileService, ExtendedDataTypeProvider extendedDataTypeProvider, OidcSettingsService oidcSettingsService, OidcSettingsConverter oidcSettingsConverter, UniquenessValidatorAdapter uniquenessValidatorAdapter, SignInPageUpdateAdapter signInPageUpdateAdapter) {
        this.oidcUserProfileService = oidcUserProfileService;
        this.oidcSettingsService = oidcSettingsService;
        this.extendedDataTypeProvider = extendedDataTypeProvider;
        this.oidcSettingsConverter = oidcSettingsConverter;
        this.uniquenessValidatorAdapter = uniquenessValidatorAdapter;
        this.signInPageUpdateAdapter = signInPageUpdateAdapter;
    }

    /**
     * @return true if the sign-in page was updated, 'false' otherwise
     */
    @Override
    public Value activate(Value[] value) {
        // Privileges are checked before the argument count, so a non-administrator is rejected
        // whatever arguments were passed.
        if (!oidcUserProfileService.isSystemAdministrator()) {
            throw new AppianRuntimeException(ErrorCode.ADMIN_CONSOLE_INSUFFICIENT_PRIVILEGES_SERVICE);
        }
        // Checks the argument count with 1 as both bounds before value[0] is read.
        ParameterCountException.check(value, 1, 1);
        FluentValueList oidcSettingsList = FluentValueList.createFromExisting(value[0]);
        // Sized to the input list, since exactly one entity is added per element.
        List<OidcSettings> settingsToPersist = new ArrayList<>(oidcSettingsList.size());
        // Priorities start at 1 and follow list position. For three submitted entries A, B and C,
        // the loop assigns A=1, B=2 and C=3, so reordering the list is how priority is changed.
        int priority=1;
        for(Value oidcSettingsValue: oidcSettingsList){
            OidcSettingsDto dto = new OidcSettingsDto(API.valueToTypedValue(oidcSettingsValue), extendedDataTypeProvider);
            // The priority is set on the DTO before conversion so the entity carries it; any
            // priority already present in the submitted value is overwritten.
            dto.setPriority(priority);
            OidcSettings oidcSettings = oidcSettingsConverter.convertDtoToOidcSettings(dto);
            settingsToPersist.add(oidcSettings);
            priority++;
        }
        // All entities go to the service in one call, together with the two adapters it receives
        // for uniqueness checks and sign-in page updates.
        OidcUpdateResults oidcUpdateResults = oidcSettingsService.updateAll(settingsToPersist, uniquenessValidatorAdapter, signInPageUpdateAdapter);
        // Only the sign-in page flag of the results reaches the caller; nothing else in
        // OidcUpdateResults is returned.
        return oidcUpdateResults.signInPageUpdated() ? Value.TRUE : Value.FALSE;
    }
    @Override
    public String getKey() {
        return REACTION_KEY;
    }
}
