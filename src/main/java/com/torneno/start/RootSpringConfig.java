/*
 * Assembles the program's Spring context. It imports the configuration classes for suite,
 * persistence, encryption, services, features, expressions, authentication (base, MFA, OIDC, SSO,
 * SAML administration), file validation, SSL, security and CORS, and adds two beans of its own. A
 * configuration class imported more than once, such as SuiteSpringConfig, which
 * UserServicesSpringConfig also imports, is registered only once.
 */
package com.torneno.start;

import com.torneno.InboundAuthenticationAdaptersSpringConfig;
import com.torneno.common.config.AppianAdminServicesSpringConfig;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemServiceImpl;
import com.torneno.common.config.AppianPersistenceSpringConfig;
import com.torneno.common.config.AppianServicesSpringConfig;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.security.InboundAuthenticationJavaSpringConfig;
import com.torneno.security.auth.AppianAuthenticationSpringConfig;
import com.torneno.security.auth.AuthGroupCheckerSpringConfig;
import com.torneno.security.auth.BaseAuthenticationSpringConfig;
import com.torneno.core.expr.ExpressionEngineSpringConfig;
import com.torneno.features.FeatureToggleSpringConfig;
import com.torneno.security.SecuritySpringConfig;
import com.torneno.security.auth.oidc.OidcAuthenticatorSpringConfig;
import com.torneno.security.auth.oidc.OidcConfigurationSpringConfig;
import com.torneno.security.auth.oidc.OidcFilterSpringConfig;
import com.torneno.security.auth.oidc.test.OidcTestButtonAdaptersSpringConfig;
import com.torneno.security.auth.sso.config.SsoCommonSpringConfig;
import com.torneno.security.file.validator.FileValidationSpringConfig;
import com.torneno.security.ssl.SslSpringConfig;
import com.torneno.security.user.service.UserServicesSpringConfig;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.suite.SuiteSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The root of the program's Spring context: the project's configurations. Add a configuration
 * here when its part joins the running program.
 */
@Configuration
@Import({
    // Two different classes are named SecuritySpringConfig. The one in the changelog package is
    // written fully qualified because the simple name refers to the imported security package
    // class. Removing an entry here removes its beans, and startup then fails for any bean that
    // injects one of them.
    SuiteSpringConfig.class,
    AppianPersistenceSpringConfig.class,
    EncryptionSpringConfig.class,
    AppianServicesSpringConfig.class,
    AppianAdminServicesSpringConfig.class,
    FeatureToggleSpringConfig.class,
    ExpressionEngineSpringConfig.class,
    AppianAuthenticationSpringConfig.class,
    BaseAuthenticationSpringConfig.class,
    com.torneno.security.changelog.SecuritySpringConfig.class,
    FileValidationSpringConfig.class,
    SslSpringConfig.class,
    SecuritySpringConfig.class,
    com.torneno.security.external.ExternalSystemSpringConfig.class,
    InboundAuthenticationAdaptersSpringConfig.class,
    InboundAuthenticationJavaSpringConfig.class,
    AuthGroupCheckerSpringConfig.class,
    UserServicesSpringConfig.class,
    com.torneno.security.auth.mfa.MfaCommonFeatureToggleSpringConfig.class,
    com.torneno.security.auth.mfa.MfaVerificationCodeSpringConfig.class,
    com.torneno.security.auth.mfa.MfaVerificationCodeAdapterSpringConfig.class,
    com.torneno.security.auth.mfa.MfaSignInSpringConfig.class,
    OidcConfigurationSpringConfig.class,
    OidcAuthenticatorSpringConfig.class,
    OidcFilterSpringConfig.class,
    OidcTestButtonAdaptersSpringConfig.class,
    com.torneno.security.auth.oidc.OidcAdminSpringConfig.class,
    SsoCommonSpringConfig.class,
    com.torneno.security.cors.CorsSpringConfig.class,
    com.torneno.security.auth.saml.functions.SamlAdminSpringConfig.class
})
public class RootSpringConfig {

  // Declared static, so Spring can create this bean without first instantiating RootSpringConfig.
  // This matters for beans needed early in context startup.
  @Bean
  public static ApplicationContextHolder applicationContextHolder() {
    return new ApplicationContextHolder();
  }

  /** The connected systems of the host (a stand-in), over the credentials store's external systems. */
  @Bean
  public ConnectedSystemExternalSystemService connectedSystemExternalSystemService(
      ExternalSystemService externalSystemService) {
    // The ExternalSystemService argument is resolved by type from the context. Exactly one
    // candidate bean must exist, or context startup fails.
    return new ConnectedSystemExternalSystemServiceImpl(externalSystemService);
  }
}
