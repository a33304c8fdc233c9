/*
 * Spring configuration that exposes the thread-local request adapter and the relative URI string
 * builder as beans, each created as a new instance by its factory method.
 */
package com.torneno.security.auth.oidc.test;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OidcTestButtonAdaptersSpringConfig {

    @Bean
    public OidcThreadLocalRequest oidcThreadLocalRequest() {
        return new OidcThreadLocalRequestAdapter();
    }

    @Bean
    public OidcRelativeInternalUriStringBuilder oidcRelativeInternalUriStringBuilder() {
        return new OidcRelativeInternalUriStringBuilderImpl();
    }
}
