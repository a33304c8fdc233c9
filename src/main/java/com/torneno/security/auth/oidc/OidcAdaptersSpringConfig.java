/*
 * Builds the adapter beans OIDC code depends on, each taking its dependency from a bean that the
 * imported configurations provide. Two beans feed other beans defined here. The decorated OIDC
 * settings service becomes the settings source for the SSO manager, which also receives the SAML
 * configuration and the admin security configuration. The persisted-tokens status function bean is
 * registered in a function supplier bean. All other beans are independent, single-dependency
 * wrappers.
 */
package com.torneno.security.auth.oidc;

import com.torneno.ag.ExtendedUserProfileService;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.BaseAuthenticationSpringConfig;
import com.torneno.security.auth.OidcSSOsManager;
import com.torneno.security.auth.OidcSSOsManagerImpl;
import com.torneno.security.auth.ProxyUrlRepairUtil;
import com.torneno.security.auth.SsoProxyUrlRepairUtil;
import com.torneno.security.auth.SsoProxyUrlRepairUtilAdapter;
import com.torneno.security.auth.oidc.logger.SSOAdminConsoleAuditLogger;
import com.torneno.security.auth.oidc.logger.SSOAdminConsoleAuditLoggerAdapter;
import com.torneno.security.auth.oidc.persistence.entities.OidcUserProfileService;
import com.torneno.security.auth.oidc.persistence.entities.OidcUserProfileServiceAdapter;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.security.auth.oidc.rememberme.SsoRememberAuthProviderAdapter;
import com.torneno.security.auth.oidc.test.GetOidcPersistedTokensStatusFunction;
import com.torneno.security.auth.rememberme.SsoRememberAuthProvider;
import com.torneno.security.auth.saml.SamlSharedSpringConfig;
import com.torneno.security.auth.saml.rememberidp.RememberIdpService;
import com.torneno.security.auth.saml.rememberidp.RememberIdpSpringConfig;
import com.torneno.security.auth.saml.service.SamlSettingsService;
import com.torneno.security.auth.service.SignInPageUpdateAdapterImpl;
import com.torneno.security.auth.signin.cleanup.service.SignInPageUpdateService;
import com.torneno.security.auth.signin.config.SignInPageSharedConfig;
import com.torneno.security.auth.sso.SsoSpringConfig;
import com.torneno.security.auth.sso.validation.oidc.service.OidcUniquenessValidatorService;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Wires adapter beans that let OIDC code reach suite, SAML and sign-in services through its own
 * interfaces. The imported configs supply the beans these methods take as parameters.
 */
@Configuration
@Import({
    // These imported configurations supply the beans the methods below take as parameters. If one
    // is dropped, any parameter it supplies goes unresolved unless some other loaded configuration
    // defines a bean of that type.
    BaseAuthenticationSpringConfig.class,
    SamlSharedSpringConfig.class,
    SuiteSpringConfig.class,
    RememberIdpSpringConfig.class,
    SsoSpringConfig.class,
    SignInPageSharedConfig.class,
    OidcEncryptionServiceAdapterSpringConfig.class
})
public class OidcAdaptersSpringConfig {

    // Every bean here wraps one injected service in an adapter, so OIDC code depends only on the
    // adapter's interface.
    @Bean
    public OidcSuiteConfiguration oidcSuiteConfiguration(SuiteConfiguration suiteConfiguration) {
        return new OidcSuiteConfigurationAdapter(suiteConfiguration);
    }

    // This method also returns an OidcSettingsService, so the qualifier is needed to pick the bean
    // named "oidcSettingsService" as the one to wrap.
    @Bean
    public OidcSettingsService oidcSettingsServiceAdminContextDecorator(@Qualifier("oidcSettingsService") OidcSettingsService oidcSettingsDaoService) {
        // Both this bean and the one it wraps are OidcSettingsService beans. Injection points of
        // that type therefore have to choose one by name, as oidcSSOsManager does below.
        return new OidcSettingsServiceAdminContextDecorator(oidcSettingsDaoService);
    }

    @Bean
    public OidcUserProfileService oidcUserProfileService(ExtendedUserProfileService userProfileService) {
        // The adapter wraps the injected service, which answers for the signed-in user.
        return new OidcUserProfileServiceAdapter(userProfileService);
    }

    @Bean
    public SsoProxyUrlRepairUtil ssoProxyUrlRepairUtil(ProxyUrlRepairUtil proxyUrlRepairUtil) {
        return new SsoProxyUrlRepairUtilAdapter(proxyUrlRepairUtil);
    }

    @Bean
    public OidcSpringSecurityContextHelper oidcSpringSecurityContextHelper() {
        // Unlike the other adapters, this one is built with no injected dependency.
        return new OidcSpringSecurityContextHelperAdapter();
    }

    // The qualifier selects the decorated service defined above, not the one it wraps. Both beans
    // share the OidcSettingsService type.
    @Bean
    public OidcSSOsManager oidcSSOsManager(@Qualifier("samlConfig") SamlConfiguration samlConfiguration,
                                           FeatureToggleClient featureToggleClient,
                                           @Qualifier("oidcSettingsServiceAdminContextDecorator") OidcSettingsService oidcSettingsServiceAdminContextDecorator,
                                           AdminSecurityConfiguration adminSecurityConfiguration) {
        // The arguments are passed in the constructor's order: SAML configuration, feature
        // toggles, settings service and admin security configuration. The manager reads and writes
        // the default IdP and the self-selection links on the "samlConfig" bean. When the unified
        // console toggle is on, it looks up OIDC friendly names through the decorated settings
        // service.
        return new OidcSSOsManagerImpl(samlConfiguration, featureToggleClient, oidcSettingsServiceAdminContextDecorator,
                adminSecurityConfiguration);
    }

    @Bean
    public GetOidcPersistedTokensStatusFunction getOidcPersistedTokensStatusFunction(
        ConnectedSystemExternalSystemService connectedSystemExternalSystemService) {
        // Declaring the function as its own bean lets the same instance be injected elsewhere and
        // also registered in the supplier below.
        return new GetOidcPersistedTokensStatusFunction(connectedSystemExternalSystemService);
    }

    // Registers GetOidcPersistedTokensStatusFunction under its FN_ID. The map is immutable once
    // built.
    @Bean
    public FunctionSupplier oidcHttpConnectedSysTestFunctions(
        GetOidcPersistedTokensStatusFunction getOidcPersistedTokensStatusFunction) {
        // ImmutableMap's builder rejects duplicate keys when build() runs. Adding a second
        // function with the same Id would make this bean fail to create, while distinct Ids simply
        // add more entries.
        Map<Id, Function> functionMap = ImmutableMap.<Id, Function>builder()
            .put(GetOidcPersistedTokensStatusFunction.FN_ID, getOidcPersistedTokensStatusFunction).build();
        return new FunctionSupplier(functionMap);
    }

    @Bean
    public SSOAdminConsoleAuditLogger ssoAdminConsoleAuditLogger(AdminConsoleAuditLogger adminConsoleAuditLogger) {
        // Admin console audit events raised by SSO code pass through this adapter to the suite's
        // audit logger.
        return new SSOAdminConsoleAuditLoggerAdapter(adminConsoleAuditLogger);
    }

    @Bean
    public OidcFeatureToggleConfiguration oidcFeatureToggleConfiguration(FeatureToggleConfiguration featureToggleConfiguration) {
        return new OidcFeatureToggleConfigurationAdapter(featureToggleConfiguration);
    }

    @Bean
    public SsoRememberAuthProvider ssoRememberAuthProvider(RememberIdpService rememberIdpService) {
        // The remember-IdP service is exposed to SSO code through the SsoRememberAuthProvider
        // interface.
        return new SsoRememberAuthProviderAdapter(rememberIdpService);
    }

    @Bean
    public SamlValidationValuesList samlValidationValuesList(SamlSettingsService samlSettingsService){
        // The values SAML validation checks against come from the SAML settings service given
        // here.
        return new SamlValidationValuesListImpl(samlSettingsService);
    }

    @Bean
    public UniquenessValidatorAdapter uniquenessValidatorAdapter(OidcUniquenessValidatorService validatorService){
        // OIDC uniqueness checks are delegated to the SSO validation service through this adapter.
        return new UniquenessValidatorAdapterImpl(validatorService);
    }

    @Bean
    public SignInPageUpdateAdapter signInPageUpdateAdapter(SignInPageUpdateService signInPageUpdateService) {
        // Sign-in page updates from OIDC code go to the sign-in cleanup service, and this adapter
        // implementation lives in the shared auth service package.
        return new SignInPageUpdateAdapterImpl(signInPageUpdateService);
    }
}
