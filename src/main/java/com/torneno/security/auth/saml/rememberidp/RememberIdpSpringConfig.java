/*
 * Registers a single RememberIdpService, which reads the browser's remembered-provider cookie.
 */
package com.torneno.security.auth.saml.rememberidp;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RememberIdpSpringConfig {

  @Bean
  public RememberIdpService rememberIdpService() {
    return new RememberIdpService();
  }
}
