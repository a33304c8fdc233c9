package com.torneno.common.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.EnumMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Holds one AES key per {@link Cryptographer.KeyAlias} in a PKCS12 key store file. The file and any
 * missing alias are created on first use; later starts read the same keys back, so values
 * encrypted before a restart can still be decrypted.
 */
public class KeyStoreConfig {

  private static final Logger LOG = Logger.getLogger(KeyStoreConfig.class);

  private static final String KEY_STORE_TYPE = "PKCS12";
  private static final String HMAC = "HmacSHA256";
  private static final int AES_KEY_BITS = 256;
  /** The key store file is protected by the file system of the data folder, not by this password. */
  private static final char[] STORE_PASSWORD = "security-keystore".toCharArray();

  private final File keyStoreFile;
  private final Map<Cryptographer.KeyAlias, SecretKey> keys = new EnumMap<>(Cryptographer.KeyAlias.class);

  public KeyStoreConfig(File keyStoreFile) {
    this.keyStoreFile = keyStoreFile;
    try {
      loadOrCreate();
    } catch (GeneralSecurityException | IOException e) {
      throw new IllegalStateException("Cannot open or create the key store " + keyStoreFile, e);
    }
  }

  public Cryptographer getCryptographer(Cryptographer.KeyAlias alias) {
    return new AesCryptographer(keys.get(alias), alias.name());
  }

  /**
   * Builds cryptographers from per-user key material (the user's salted SCS key). The AES key is
   * the HMAC of that material under the {@code USER_CREDENTIAL} key, so the same material always
   * gives the same key on this installation.
   */
  public CryptographerFactory<byte[]> buildCryptographerFactory() {
    SecretKey userKey = keys.get(Cryptographer.KeyAlias.USER_CREDENTIAL);
    return keyMaterial -> {
      try {
        Mac mac = Mac.getInstance(HMAC);
        mac.init(userKey);
        return new AesCryptographer(new SecretKeySpec(mac.doFinal(keyMaterial), "AES"), Cryptographer.KeyAlias.USER_CREDENTIAL.name());
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException("Cannot derive the user key", e);
      }
    };
  }

  private synchronized void loadOrCreate() throws GeneralSecurityException, IOException {
    KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
    if (keyStoreFile.isFile()) {
      try (InputStream in = new FileInputStream(keyStoreFile)) {
        keyStore.load(in, STORE_PASSWORD);
      }
    } else {
      keyStore.load(null, STORE_PASSWORD);
    }
    KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(STORE_PASSWORD);
    boolean changed = false;
    for (Cryptographer.KeyAlias alias : Cryptographer.KeyAlias.values()) {
      String name = alias.name().toLowerCase();
      KeyStore.Entry entry = keyStore.containsAlias(name) ? keyStore.getEntry(name, protection) : null;
      if (entry instanceof KeyStore.SecretKeyEntry) {
        keys.put(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
      } else {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(AES_KEY_BITS);
        SecretKey key = generator.generateKey();
        keyStore.setEntry(name, new KeyStore.SecretKeyEntry(key), protection);
        keys.put(alias, key);
        changed = true;
      }
    }
    if (changed) {
      File folder = keyStoreFile.getAbsoluteFile().getParentFile();
      if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
        throw new IOException("Cannot create the folder " + folder);
      }
      try (OutputStream out = new FileOutputStream(keyStoreFile)) {
        keyStore.store(out, STORE_PASSWORD);
      }
      LOG.info("Wrote the key store " + keyStoreFile);
    }
  }
}
