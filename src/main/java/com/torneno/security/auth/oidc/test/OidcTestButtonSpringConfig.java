/*
 * Lazily created Spring configuration for the test-mode state and the settings service that
 * honours it. The state manager is built from the thread-local request holder, the encryption
 * service, the security-context helper and the settings selector. The decorator bean receives that
 * manager and wraps the admin-context settings service chosen by qualifier.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.security.auth.oidc.OidcEncryptionService;
import com.torneno.security.auth.oidc.OidcSettingsSelector;
import com.torneno.security.auth.oidc.OidcSpringSecurityContextHelper;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@Lazy
public class OidcTestButtonSpringConfig {
    @Autowired OidcEncryptionService oidcEncryptionService;
    @Autowired OidcThreadLocalRequest oidcThreadLocalRequest;
    @Autowired OidcSettingsSelector oidcSettingsSelector;
    /**
     * The qualifier picks one named OidcSettingsService bean; plain autowiring by type could be
     * ambiguous, since this configuration itself defines another bean of that type.
     */
    @Autowired @Qualifier("oidcSettingsServiceAdminContextDecorator") OidcSettingsService oidcSettingsServiceAdminContextDecorator;
    @Autowired OidcSpringSecurityContextHelper oidcSpringSecurityContextHelper;

    @Bean
    public OidcTestStateManager oidcTestStateManager() {
        return new OidcTestStateManagerImpl(oidcThreadLocalRequest, oidcEncryptionService, oidcSpringSecurityContextHelper, oidcSettingsSelector);
    }

    @Bean
    public OidcSettingsService oidcSettingsServiceTestStateDecorator(OidcTestStateManager oidcTestStateManager) {
        return new OidcSettingsServiceTestStateDecorator(oidcSettingsServiceAdminContextDecorator, oidcTestStateManager);
    }
}
