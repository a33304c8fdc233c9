/*
 * Handles the admin reaction that saves OIDC settings. It checks privileges, then checks that
 * there is exactly one argument. It turns that argument into a typed value, wraps it in an
 * OidcSettingsDto, converts that to an OidcSettings entity and hands the entity to
 * OidcSettingsService. The entity's id chooses the path: null creates a new record, and any other
 * id updates the record with that id. The resulting id comes back as an integer Value.
 */
package com.torneno.security.auth.oidc.persistence.service;

import com.torneno.core.API;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsConverter;
import com.torneno.security.auth.oidc.persistence.entities.OidcUserProfileService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.OidcSettingsDto;

/**
 * Stores one OIDC settings value: creates it when it has no id, otherwise updates the stored
 * settings with that id. Returns the id. Only system administrators may call it.
 */
public class CreateOrUpdateOidcSettingsReactionFunction implements ReactionFunction {
    /**
     * Key under which the reaction is registered; getKey returns it unchanged.
     */
    private static final String REACTION_KEY = "admin_createOrUpdateOidcSettingsReaction";

    private final transient OidcUserProfileService oidcUserProfileService;
    private final transient ExtendedDataTypeProvider extendedDataTypeProvider;
    private final transient OidcSettingsService oidcSettingsService;
    private final transient OidcSettingsConverter oidcSettingsConverter;

    public CreateOrUpdateOidcSettingsReactionFunction(OidcUserProfileService oidcUserProfileService,
                                                      ExtendedDataTypeProvider extendedDataTypeProvider,
                                                      OidcSettingsService oidcSettingsService,
                                                      OidcSettingsConverter oidcSettingsConverter) {
        this.oidcUserProfileService = oidcUserProfileService;
        this.extendedDataTypeProvider = extendedDataTypeProvider;
        this.oidcSettingsService = oidcSettingsService;
        this.oidcSettingsConverter = oidcSettingsConverter;
    }

    @Override
    public String getKey() {
        return REACTION_KEY;
    }

    @Override
    public Value activate(Value[] value) {
        // The privilege check runs before the argument count check, so a caller who is not a
        // system administrator gets the privilege error even when passing the wrong number of
        // arguments.
        if (!oidcUserProfileService.isSystemAdministrator()) {
            throw new AppianRuntimeException(ErrorCode.ADMIN_CONSOLE_INSUFFICIENT_PRIVILEGES_SERVICE);
        }
        ParameterCountException.check(value, 1, 1);
        // The single argument goes through API.valueToTypedValue before the DTO can read it with
        // the data type provider, and the converter then maps the DTO onto the entity that the
        // service stores.
        OidcSettingsDto dto = new OidcSettingsDto(API.valueToTypedValue(value[0]), extendedDataTypeProvider);
        OidcSettings oidcSettings = oidcSettingsConverter.convertDtoToOidcSettings(dto);
        Long id = oidcSettings.getId();
        // Example: a DTO with no id takes the create path, and the id the service returns is used;
        // a DTO with id 7 updates the stored settings with id 7, and 7 is returned.
        if (id == null) {
            id = oidcSettingsService.create(oidcSettings);
        } else {
            oidcSettingsService.update(oidcSettings);
        }
        // The Long id is passed through intValue to build the reaction's integer result.
        return Type.INTEGER.valueOf(id.intValue());
    }
}
