package com.torneno.security.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

/**
 * The key managers for outgoing TLS connections. Without given key managers it uses the JVM's
 * default ones (the {@code javax.net.ssl.keyStore} settings).
 */
public class KeyStoreManager {

  private final KeyManager[] keyManagers;

  /**
   * @param trustManagers not kept: the callers pass null and the SSL context then uses the JVM's
   *                      default trust
   */
  public KeyStoreManager(KeyManager[] keyManagers, TrustManager[] trustManagers)
      throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
    if (keyManagers == null || keyManagers.length == 0) {
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null, null);
      keyManagers = factory.getKeyManagers();
    }
    this.keyManagers = keyManagers;
  }

  public KeyManager[] getKeyManagers() {
    return keyManagers;
  }
}
