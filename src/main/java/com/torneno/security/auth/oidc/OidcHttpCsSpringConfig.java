/*
 * Builds the bean that supplies OIDC HTTP connected-system configuration based on the user's
 * authentication group. The imports supply the security context provider, the settings selector
 * and the encryption service, which arrive as bean-method parameters. The settings service and
 * client registration repository are instead injected into fields and passed along with them.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.SecuritySpringConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

@Configuration
@Import({SecuritySpringConfig.class, OidcSettingsSelectorSpringConfig.class, OidcEncryptionServiceAdapterSpringConfig.class})
public class OidcHttpCsSpringConfig {

    // @Lazy makes Spring inject a proxy that resolves the real bean on first use, so these
    // dependencies need not exist yet when this configuration is created. @Qualifier picks the
    // bean named oidcSettingsService.
    @Autowired
    @Lazy
    @Qualifier("oidcSettingsService")
    private OidcSettingsService oidcSettingsService;

    @Autowired
    @Lazy
    private ClientRegistrationRepository oidcClientRegistrationRepository;

    // Passes the injected fields and the three parameters to the supplier's constructor in the
    // order it expects.
    @Bean
    public ConfigurationsForOidcHttpCsSupplierBasedOnOidcAuthGroup configurationsForOidcHttpCsSupplierBasedOnOidcAuthGroup(
        SecurityContextProvider securityContextProvider,
        OidcSettingsSelector oidcSettingsSelector,
        OidcEncryptionService oidcEncryptionService) {

        return new ConfigurationsForOidcHttpCsSupplierBasedOnOidcAuthGroup(securityContextProvider,
            oidcSettingsService,
            oidcSettingsSelector,
            oidcClientRegistrationRepository,
            oidcEncryptionService);
    }
}
