/*
 * Registers OidcEncryptionServiceAdapter as the OidcEncryptionService bean, and imports
 * EncryptionSpringConfig so the EncryptionService it wraps can be injected into the bean method.
 */
package com.torneno.security.auth.oidc;

import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.suiteapi.encryption.EncryptionService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(EncryptionSpringConfig.class)
public class OidcEncryptionServiceAdapterSpringConfig {

  @Bean
  public OidcEncryptionService oidcEncryptionService(EncryptionService encryptionService) {
    return new OidcEncryptionServiceAdapter(encryptionService);
  }
}
