/*
 * Builds the EncryptionService on the key store from CryptoSpringConfig, whose keys are kept
 * across restarts, so text encrypted earlier still decrypts.
 */
package com.torneno.common.config;

import com.torneno.common.crypto.CryptoSpringConfig;
import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.encryption.EncryptionServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The EncryptionService, on the key store's {@code ENCRYPTED_TEXT} key.
 */
@Configuration
@Import(CryptoSpringConfig.class)
public class EncryptionSpringConfig {

  @Bean
  public EncryptionService encryptionService(KeyStoreConfig keyStoreConfig) {
    // Each getCryptographer call makes a new AesCryptographer, but always over the same stored
    // ENCRYPTED_TEXT key.
    return new EncryptionServiceImpl(keyStoreConfig.getCryptographer(Cryptographer.KeyAlias.ENCRYPTED_TEXT));
  }
}
