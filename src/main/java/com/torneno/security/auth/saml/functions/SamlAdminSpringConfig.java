package com.torneno.security.auth.saml.functions;

import com.torneno.suite.cfg.adminconsole.AdminConsoleContentUtils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * What the SAML administration writers take from the context besides the SAML settings, the content
 * store and the certificate store: the admin console's content helpers. (The SAML functions are the
 * engine's internal functions, listed in META-INF/engine-functions.properties.)
 */
@Configuration
public class SamlAdminSpringConfig {

  @Bean
  public AdminConsoleContentUtils adminConsoleContentUtils() {
    return new AdminConsoleContentUtils();
  }
}
