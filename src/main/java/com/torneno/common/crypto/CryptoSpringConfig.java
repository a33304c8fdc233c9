package com.torneno.common.crypto;

import com.torneno.common.config.ConfigurationLoader;
import com.torneno.ag.security.SaltCreator;
import com.torneno.ag.security.Sha1PrngSaltGenerator;
import com.torneno.security.external.CryptographerProviderSystemImpl;

import java.io.File;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The key store with the symmetric keys ({@code <home>/data/keystore.p12}), the system-wide
 * cryptographer provider and the salt creator.
 * SslSpringConfig defines {@code systemCryptographerProvider} the same way; it is defined here too
 * because ExternalSystemSpringConfig injects it without importing SslSpringConfig.
 */
@Configuration
public class CryptoSpringConfig {

  static final String KEY_STORE_FILE_NAME = "keystore.p12";

  @Bean
  public KeyStoreConfig keyStoreConfig() {
    return new KeyStoreConfig(new File(ConfigurationLoader.getDataDirectory(), KEY_STORE_FILE_NAME));
  }

  @Bean
  public CryptographerProvider systemCryptographerProvider(KeyStoreConfig keyStoreConfig) {
    return new CryptographerProviderSystemImpl(keyStoreConfig);
  }

  @Bean
  public SaltCreator saltCreator() {
    return new Sha1PrngSaltGenerator();
  }
}
