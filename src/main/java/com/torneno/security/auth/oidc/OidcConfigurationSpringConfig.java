package com.torneno.security.auth.oidc;

import org.springframework.context.annotation.Configuration;

/**
 * The OIDC sign-in settings' configuration (written by the OIDC issue; empty here so that the
 * authentication-group check can import it).
 */
@Configuration
public class OidcConfigurationSpringConfig {
}
