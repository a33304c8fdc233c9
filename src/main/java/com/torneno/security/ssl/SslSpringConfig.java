/*
 * Spring configuration that wires the certificate parts together. One PEM processor and the system
 * cryptographer feed both the client and the general certificate service. The client service backs
 * the key manager, and the key manager goes into the key store manager used by the
 * client-certificate socket factory. Both services get their cache through a lookup by one name.
 */
package com.torneno.security.ssl;

import com.torneno.cache.Cache;
import com.torneno.cache.CacheManager;
import com.torneno.common.config.AppianPersistenceSpringConfig;
import com.torneno.common.crypto.CryptoSpringConfig;
import com.torneno.common.crypto.CryptographerProvider;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.security.external.CryptographerProviderSystemImpl;
import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ AppianPersistenceSpringConfig.class, CryptoSpringConfig.class })
public class SslSpringConfig {

  // Name under which both certificate services look up their cache.
  private final String CERT_CONFIG_KEY = "certificate.cache";

  @Bean
  public ClientCertificateProtocolSocketFactory ccaSslProtocolSocketFactory(KeyStoreManager keyStoreManager, ClientCertificateService service) {
    return new ClientCertificateProtocolSocketFactory(keyStoreManager, service);
  }

  @Bean
  public ServiceBackedKeyManager keyManager(ClientCertificateService service) {
    return new ServiceBackedKeyManager(service);
  }

  @Bean
  public ClientCertificateService clientCertificateService(CertificateDataDao certificateDataDao, CryptographerProvider systemCryptographerProvider, AdminConsoleAuditLogger adminConsoleAuditLogger, PEMProcessor pemProcessor) {
    // The cache is fetched from the cache manager rather than injected as a bean; both services
    // ask for it under the same name.
    return new ClientCertificateServiceImpl(certificateDataDao, systemCryptographerProvider, adminConsoleAuditLogger, getOrCreateCertificateCache(), pemProcessor);
  }

  @Bean
  public CertificateService certificateService(CertificateDataDao certificateDataDao, CryptographerProvider systemCryptographerProvider, AdminConsoleAuditLogger adminConsoleAuditLogger, PEMProcessor pemProcessor) {
    return new CertificateServiceImpl(certificateDataDao, systemCryptographerProvider, adminConsoleAuditLogger, getOrCreateCertificateCache(), pemProcessor);
  }

  private Cache getOrCreateCertificateCache() {
    Cache cache = CacheManager.getInstance().getCache(CERT_CONFIG_KEY);
    // A new cache is created only when the manager has none under the name; otherwise the existing
    // one is reused.
    if (cache == null) {
      cache = CacheManager.getInstance().getCacheFactory().createCache(CERT_CONFIG_KEY);
    }
    return cache;
  }

  @Bean
  public KeyStoreManager keyStoreManager(ServiceBackedKeyManager keyManager) throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
    // The service-backed key manager is the only key manager handed over, so client certificates
    // come from it and its JVM fallback.
    KeyManager[] keyManagers = { keyManager };
    return new KeyStoreManager(keyManagers, null);
  }

  @Bean
  public PEMProcessor pemProcessor(CryptographerProvider systemCryptographerProvider) {
    return new PEMProcessor(systemCryptographerProvider);
  }

  @Bean
  public CryptographerProvider systemCryptographerProvider(KeyStoreConfig keyStoreConfig) {
    return new CryptographerProviderSystemImpl(keyStoreConfig);
  }
}
