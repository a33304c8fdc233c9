/*
 * Imports OidcAuthenticatorSpringConfig so an OidcAuthenticatorWrapper bean can be injected into
 * the validator.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.security.auth.oidc.OidcAuthenticatorSpringConfig;
import com.torneno.security.auth.oidc.OidcAuthenticatorWrapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

@Configuration
@Import(OidcAuthenticatorSpringConfig.class)
public class OidcTestButtonValidatorSpringConfig {

    @Bean
    @Lazy
    public OidcTestValidator oidcTestValidator(OidcAuthenticatorWrapper oidcAuthenticatorWrapper) { 
    	return new OidcTestValidatorImpl(oidcAuthenticatorWrapper); 
    }

}
