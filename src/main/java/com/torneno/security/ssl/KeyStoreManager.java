package com.torneno.security.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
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
      String pass = System.getProperty("javax.net.ssl.keyStorePassword");
      char[] password = pass == null ? null : pass.toCharArray();
      factory.init(loadDefaultKeyStore(System.getProperty("javax.net.ssl.keyStore"), password), password);
      keyManagers = factory.getKeyManagers();
    }
    this.keyManagers = keyManagers;
  }

  public KeyManager[] getKeyManagers() {
    return keyManagers;
  }

  private static KeyStore loadDefaultKeyStore(String path, char[] password) throws KeyStoreException {
    if (path == null || path.isEmpty()) {
      return null;
    }
    KeyStore keyStore = KeyStore.getInstance(
        System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
    try (InputStream in = "NONE".equals(path) ? null : new FileInputStream(path)) {
      keyStore.load(in, password);
    } catch (IOException | GeneralSecurityException e) {
      throw new KeyStoreException(e);
    }
    return keyStore;
  }
}
