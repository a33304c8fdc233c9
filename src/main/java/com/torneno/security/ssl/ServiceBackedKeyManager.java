/*
 * Serves as the client-side TLS key manager: aliases, certificate chains and private keys are
 * looked up in the client certificate service first. Only when the service gives nothing does it
 * ask a key manager built from the JVM's default keystore. That fallback is created on first need
 * and kept in a field for later calls. Server-side selection is not supported, and both server
 * methods throw.
 */
package com.torneno.security.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ServiceBackedKeyManager implements X509KeyManager {

  private static Logger LOG = Logger.getLogger(ServiceBackedKeyManager.class);
  private static final String DEFAULT_KEY_MANAGER_ERROR_MESSAGE = "Default key manager failed.";

  private X509KeyManager fallbackKeyManager;
  private ClientCertificateService clientCertificateService;

  public ServiceBackedKeyManager(ClientCertificateService clientCertificateService) {
    this.clientCertificateService = clientCertificateService;
    // Registers BouncyCastle so that lookups of the "BC" provider, as the PEM converters do,
    // succeed; adding a provider that is already installed leaves the provider list unchanged.
    Security.addProvider(new BouncyCastleProvider());
  }

  /**
   * Returns the JVM key manager from the default keystore.
   *
   * @return the default key manager
   * @throws KeyStoreException
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   * @throws IOException
   * @throws UnrecoverableKeyException
   */
  public X509KeyManager getOrCreateJVMDefaultKeyManager() throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
    // The fallback is built only once; if building throws, the field stays null and the next call
    // tries again.
    if (fallbackKeyManager == null) {
      KeyManagerFactory kmfactory = null;
      String keystorePath = System.getProperty("javax.net.ssl.keyStore");
      FileInputStream is = null;
      // Without the keyStore property the stream stays null, and loading a KeyStore from a null
      // stream gives an empty store, so the fallback then has no keys to offer.
      if (StringUtils.isNotEmpty(keystorePath)) {
        is = new FileInputStream(new File(keystorePath));
      }
      kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      KeyStore defaultKeystore = KeyStore.getInstance("jks");
      String password = System.getProperty("javax.net.ssl.keyStorePassword");
      try {
        defaultKeystore.load(is, password != null ? password.toCharArray() : null);
      }
      finally {
        if (is != null) {
          is.close();
        }
      }

      // The factory needs a key password, so a missing property is passed on as an empty one.
      kmfactory.init(defaultKeystore, password != null ? password.toCharArray() : "".toCharArray());
      KeyManager keyManager = kmfactory.getKeyManagers()[0];
      fallbackKeyManager = (X509KeyManager)keyManager;
      return fallbackKeyManager;
    }
    else {
      return fallbackKeyManager;
    }
  }

  @Override
  public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
    String selectedAlias = "";
    // Only the first alias returned by the service is used, and their order is whatever the DAO's
    // collection gives.
    String[] aliases = clientCertificateService.getAliases(keyTypes, issuers);
    if (!ArrayUtils.isEmpty(aliases)) {
      selectedAlias = aliases[0];
    }

    // A null, empty or missing alias from the service leads to the fallback; if the fallback
    // throws, the empty string is returned.
    if (org.apache.axis.utils.StringUtils.isEmpty(selectedAlias)) {
      try {
        selectedAlias = getOrCreateJVMDefaultKeyManager().chooseClientAlias(keyTypes, issuers, socket);
      }
      catch (Exception e) {
        LOG.warn(DEFAULT_KEY_MANAGER_ERROR_MESSAGE, e);
      }
    }
    return selectedAlias;
  }

  @Override
  public String[] getClientAliases(String keyType, Principal[] issuers) {
    String[] keyTypes = new String[1];
    keyTypes[0] = keyType;
    String[] aliases = clientCertificateService.getAliases(keyTypes, issuers);
    if (ArrayUtils.isEmpty(aliases)) {
      try {
        // The fallback's aliases are used only when the service found none; if the fallback
        // throws, the service's empty or null result goes back instead.
        return getOrCreateJVMDefaultKeyManager().getClientAliases(keyType, issuers);
      }
      catch (Exception e) {
        LOG.warn(DEFAULT_KEY_MANAGER_ERROR_MESSAGE, e);
      }
    }
    return aliases;
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias) {
    // Only CLIENT entries are requested, so a chain stored under another certificate type is not
    // served from the service here.
    X509Certificate[] certs = clientCertificateService.getCertificateChain(alias, CertificateData.CertificateType.CLIENT);
    if (ArrayUtils.isEmpty(certs)) {
      try {
        certs = getOrCreateJVMDefaultKeyManager().getCertificateChain(alias);
      }
      catch (Exception e) {
        LOG.warn(DEFAULT_KEY_MANAGER_ERROR_MESSAGE, e);
      }
    }

    return certs;
  }

  @Override
  public PrivateKey getPrivateKey(String alias) {
    PrivateKey privateKey = null;
    try {
      privateKey = clientCertificateService.getPrivateKey(alias);
      if (privateKey == null) {
        try {
          privateKey = getOrCreateJVMDefaultKeyManager().getPrivateKey(alias);
        }
        catch (Exception e) {
          LOG.warn(DEFAULT_KEY_MANAGER_ERROR_MESSAGE, e);
        }
      }
    }
    catch (Exception ex) {
      // A failure in the service call itself lands here and skips the fallback, so the method
      // returns null.
      String format = "Failed to retrieve PrivateKey for [alias=%s]";
      LOG.warn(String.format(format, alias), ex);
    }
    return privateKey;
  }

  @Override
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String[] getServerAliases(String keyType, Principal[] issuers) {
    throw new UnsupportedOperationException();
  }

}
