package com.torneno.security.external;

import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.crypto.CryptographerProvider;
import com.torneno.common.crypto.KeyStoreConfig;

/**
 * Provides a system-level Cryptographer. This is used when the system needs a cryptographer that doesn't
 * depend on any user creds/context
 */
public class CryptographerProviderSystemImpl implements CryptographerProvider {

  /**
   * Resolved once at construction, so every get() returns the same cryptographer whichever user is
   * calling.
   */
  private final Cryptographer cryptographer;

  public CryptographerProviderSystemImpl(KeyStoreConfig keyStoreConfig) {
    cryptographer = keyStoreConfig.getCryptographer(Cryptographer.KeyAlias.SYSTEMWIDE_CREDENTIAL);
  }

  @Override
  public Cryptographer get() {
    return cryptographer;
  }
}
