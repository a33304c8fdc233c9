/*
 * Spring configuration that builds the reaction and expression functions used by the OIDC test
 * button. The reaction stores settings under test in the state manager. The three functions are
 * registered in one map keyed by their system-domain ids and exposed through a single
 * FunctionSupplier bean. Every object built here receives the same autowired collaborator
 * instances, so the state manager written by the reaction is the one read by the result-check
 * function.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.security.auth.oidc.OidcSettingsSelector;
import com.torneno.security.auth.oidc.OidcSpringSecurityContextHelper;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsConverter;
import com.torneno.type.ExtendedDataTypeProvider;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OidcTestButtonFunctionsSpringConfig {
    @Autowired ExtendedDataTypeProvider extendedDataTypeProvider;
    @Autowired OidcSettingsConverter oidcSettingsConverter;
    @Autowired OidcTestStateManager oidcTestStateManager;
    @Autowired OidcSettingsSelector oidcSettingsSelector;
    @Autowired OidcSpringSecurityContextHelper oidcSpringSecurityContextHelper;

    @Bean
    public OidcTestReaction oidcTestReaction() {
        // The reaction gets the same state manager instance as the result-check function below,
        // which is what lets a stored test be read back as a result.
        return new OidcTestReaction(extendedDataTypeProvider, oidcTestStateManager, oidcSettingsConverter);
    }

    @Bean
    public FunctionSupplier oidcTestButtonFunctions() {
        // ImmutableMap's builder throws IllegalArgumentException at build() on duplicate keys, so
        // two functions sharing an FN_ID would stop this bean from being created. Each function is
        // created once here and shared by all evaluations.
        Map<Id, Function> functionMap = ImmutableMap.<Id, Function>builder()
                .put(CheckOidcTestResult.FN_ID, new CheckOidcTestResult(oidcTestStateManager))
                .put(IsCurrentUserAuthenticateWithOidc.FN_ID, new IsCurrentUserAuthenticateWithOidc(oidcSettingsConverter, oidcSettingsSelector,
                                                                                                    extendedDataTypeProvider, oidcSpringSecurityContextHelper))
                .put(GetCurrentUserOidcSettings.FN_ID, new GetCurrentUserOidcSettings(oidcSettingsConverter, oidcSettingsSelector, extendedDataTypeProvider,
                                                                                      oidcSpringSecurityContextHelper))
                .build();
        return new FunctionSupplier(functionMap);
    }
}
