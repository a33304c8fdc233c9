/*
 * Registers the OIDC expression functions and reaction-function beans in a Spring context. Each
 * bean is built from collaborators that are either autowired into this class's fields or passed as
 * parameters to its @Bean method. The read and validation functions are bundled into one
 * FunctionSupplier keyed by each function's FN_ID. The create, sync, delete, common-property and
 * test-configuration reactions are each exposed as a separate bean. The imported persistence
 * configuration registers its beans in the same context.
 */
package com.torneno.security.auth.oidc.persistence.service;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.security.auth.OidcSSOsManager;
import com.torneno.security.auth.oidc.IsOidcAuthGroupUniqueFunction;
import com.torneno.security.auth.oidc.OidcConfiguration;
import com.torneno.security.auth.oidc.OidcEncryptionService;
import com.torneno.security.auth.oidc.OidcFeatureToggleConfiguration;
import com.torneno.security.auth.oidc.SamlValidationValuesList;
import com.torneno.security.auth.oidc.SignInPageUpdateAdapter;
import com.torneno.security.auth.oidc.UniquenessValidatorAdapter;
import com.torneno.security.auth.oidc.function.GetAllOidcSettingsFunction;
import com.torneno.security.auth.oidc.function.GetOidcCommonPropertiesFunction;
import com.torneno.security.auth.oidc.function.OidcSamlDescriptionUniquenessValidationFunction;
import com.torneno.security.auth.oidc.function.OidcSamlFriendlyNameUniquenessValidatorFunction;
import com.torneno.security.auth.oidc.function.persist.DeleteAllOidcTestSettingsAndConfigurationReactionFunction;
import com.torneno.security.auth.oidc.function.persist.SyncOidcSettingsReactionFunction;
import com.torneno.security.auth.oidc.function.persist.UpdateOidcCommonPropertiesReactionFunction;
import com.torneno.security.auth.oidc.persistence.entities.OidcConfigurationPersistenceSpringConfig;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsConverter;
import com.torneno.security.auth.oidc.persistence.entities.OidcUserProfileService;
import com.torneno.type.ExtendedDataTypeProvider;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(OidcConfigurationPersistenceSpringConfig.class)
public class OidcPersistenceFunctionsSpringConfig {
    @Autowired
    ExtendedDataTypeProvider extendedDataTypeProvider;

    @Autowired
    OidcUserProfileService oidcUserProfileService;

    /**
     * The autoConfigureMultipleOidcReaction method receives its own OidcSSOsManager parameter
     * instead of reading this field.
     */
    @Autowired
    OidcSSOsManager oidcSSOsManager;

    /**
     * Provides the OIDC expression functions.
     *
     * @param oidcSettingsService used by the functions to read the stored OIDC settings
     * @return supplier of the OIDC functions
     */
    @Bean
    public FunctionSupplier oidcFunctions(
        OidcSettingsService oidcSettingsService,
        OidcSettingsConverter oidcSettingsConverter,
        SamlValidationValuesList samlValidationValuesList,
        OidcConfiguration oidcConfiguration
    ) {
        // Guava's ImmutableMap builder throws at build() if two functions report the same FN_ID,
        // so each function id must be distinct; the resulting map cannot be modified afterwards.
        final Map<Id, Function> functionMap = ImmutableMap.<Id, Function>builder()
                                                          .put(GetOidcSettingsByFriendlyNameFunction.FN_ID, new GetOidcSettingsByFriendlyNameFunction(oidcUserProfileService, oidcSettingsService, oidcSettingsConverter))
                                                          .put(GetAllOidcSettingsFunction.FN_ID, new GetAllOidcSettingsFunction(oidcUserProfileService, oidcSettingsService, oidcSettingsConverter))
                                                          .put(GetOidcCommonPropertiesFunction.FN_ID, new GetOidcCommonPropertiesFunction(oidcConfiguration, oidcUserProfileService))
                                                          .put(IsOidcAuthGroupUniqueFunction.FN_ID, new IsOidcAuthGroupUniqueFunction(oidcSSOsManager, extendedDataTypeProvider))
                                                          .put(OidcSamlFriendlyNameUniquenessValidatorFunction.FN_ID, new OidcSamlFriendlyNameUniquenessValidatorFunction(samlValidationValuesList, extendedDataTypeProvider, oidcSSOsManager))
                                                          .put(OidcSamlDescriptionUniquenessValidationFunction.FN_ID, new OidcSamlDescriptionUniquenessValidationFunction(samlValidationValuesList, extendedDataTypeProvider, oidcSSOsManager))
                                                          .build();
        // Callers resolve functions by Id through this supplier, so adding a new read or
        // validation function only requires another put above.
        return new FunctionSupplier(functionMap);
    }

    @Bean
    public CreateOrUpdateOidcSettingsReactionFunction createOrUpdateOidcSettingsReactionFunction(
        OidcSettingsService oidcSettingsService,
        OidcSettingsConverter oidcSettingsConverter
    ) {
        // The profile service and type provider come from the autowired fields; only the settings
        // service and converter are injected per call.
        return new CreateOrUpdateOidcSettingsReactionFunction(
            oidcUserProfileService,
            extendedDataTypeProvider,
            oidcSettingsService,
            oidcSettingsConverter
        );
    }

    @Bean
    public SyncOidcSettingsReactionFunction syncOidcSettingsReactionFunction(
        OidcSettingsService oidcSettingsService,
        OidcSettingsConverter oidcSettingsConverter,
        UniquenessValidatorAdapter uniquenessValidatorAdapter,
        SignInPageUpdateAdapter signInPageUpdateAdapter
    ) {
        // The validator and sign-in-page adapters passed here are handed to the reaction, which
        // can then pass them to OidcSettingsService.updateAll when it runs a sync.
        return new SyncOidcSettingsReactionFunction(
            oidcUserProfileService,
            extendedDataTypeProvider,
            oidcSettingsService,
            oidcSettingsConverter,
            uniquenessValidatorAdapter,
            signInPageUpdateAdapter
        );
    }

    /**
     * The bean name comes from this method name, not from the returned type's name; the
     * OidcUserProfileService parameter shadows the field of the same name.
     */
    @Bean
    public DeleteAllOidcTestSettingsAndConfigurationReactionFunction deleteAllOidcTestSettingsReactionFunction(
        OidcSettingsService oidcSettingsService,
        OidcUserProfileService oidcUserProfileService,
        OidcConfiguration oidcConfiguration
    ) {
        return new DeleteAllOidcTestSettingsAndConfigurationReactionFunction(
            oidcUserProfileService,
            oidcSettingsService,
            oidcConfiguration
        );
    }

    @Bean
    public UpdateOidcCommonPropertiesReactionFunction updateOidcCommonPropertiesReactionFunction(
        OidcConfiguration oidcConfiguration,
        OidcUserProfileService oidcUserProfileService
    ) {
        return new UpdateOidcCommonPropertiesReactionFunction(
            oidcConfiguration,
            oidcUserProfileService
        );
    }

    /**
     * The bean is registered as autoConfigureMultipleOidcReaction, while its type is
     * ConfigureTestOidcReaction; lookups by name must use the method name.
     */
    @Bean
    public ConfigureTestOidcReaction autoConfigureMultipleOidcReaction(
        OidcSettingsService oidcSettingsService,
        OidcConfiguration oidcConfiguration,
        OidcEncryptionService oidcEncryptionService,
        OidcUserProfileService oidcUserProfileService,
        OidcSSOsManager oidcSSOsManager,
        OidcFeatureToggleConfiguration oidcFeatureToggleConfiguration
    ) {
        return new ConfigureTestOidcReaction(oidcSettingsService, oidcConfiguration, oidcEncryptionService,
                                             oidcUserProfileService, oidcSSOsManager, oidcFeatureToggleConfiguration
        );
    }
}
