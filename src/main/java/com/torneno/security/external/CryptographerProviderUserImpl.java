package com.torneno.security.external;

import com.torneno.ag.security.PasswordConfig;
import com.torneno.ag.security.PasswordHasher;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.crypto.CryptographerFactory;
import com.torneno.common.crypto.CryptographerProvider;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.google.common.annotations.VisibleForTesting;

/**
 * Provides a Cryptographer based on user creds/context
 */
public class CryptographerProviderUserImpl implements CryptographerProvider {

  private final SecurityContextProvider securityContextProvider;
  private final UserService userService;
  private final CryptographerFactory<byte[]> factory;

  public CryptographerProviderUserImpl(SecurityContextProvider securityContextProvider, UserService userService, KeyStoreConfig keyStoreConfig) {
    this.securityContextProvider = securityContextProvider;
    this.userService = userService;
    // Only the factory is kept, because the key depends on whoever is logged in when get() is
    // called.
    this.factory = keyStoreConfig.buildCryptographerFactory();
  }

  @Override
  public Cryptographer get() {
    // A new cryptographer is built on every call from the current user's salted key, so it fails
    // outside an authenticated user context.
    return factory.buildCryptographer(getUserKey());
  }

  /**
   * Returns the Security Credentials Store (SCS) key (via {@link AppianUserDetails#getScsKey}) for the current
   * logged in user.
   *
   * @return a security credentials store (SCS user-based) session key
   * @throws AppianRuntimeException
   *           if the SCS key is not found
   */
  protected char[] getUserScsSessionKey() {
    // The cast assumes the security context holds AppianUserDetails; any other principal type
    // fails here with a ClassCastException.
    AppianUserDetails ud = (AppianUserDetails) securityContextProvider.get();
    char[] scsSessionKey = ud.getScsKey();
    // A null SCS key is reported with the error for requiring Appian authentication, naming the
    // user.
    if (scsSessionKey == null) {
      throw new AppianRuntimeException(ErrorCode.EXTERNAL_SYSTEM_USER_SEC_VAL_REQUIRES_APPIAN_AUTH, ud.getUsername());
    }
    return scsSessionKey;
  }

  /**
   * <p>
   * Returns a byte[] array of the salted SCS session key. The salted SCS session key is the result of hashing the SCS key (via {@link AppianUserDetails#getScsKey}) with the user's system
   * stored salt (via {@link UserService#getScsKeySaltCreateIfNeeded}).
   * </p>
   *
   * <p>
   * Note: the user's salt will be created if it doesn't exist.
   * </p>
   *
   * @return a salted SCS session key
   * @throws AppianRuntimeException
   *           if the SCS key is not found
   */
  @VisibleForTesting
  byte[] getUserKey() {
    char[] sessionKey = getUserScsSessionKey();
    // The salt may be created and stored here, so the first call for a user writes through the
    // user service.
    String salt = userService.getScsKeySaltCreateIfNeeded();
    return getSaltedKey(sessionKey, salt);
  }

  /**
   * Calls into the appropriate {@link PasswordHasher} implementation to hash the password with the salt. See
   * {@link PasswordConfig} bean for available {@link PasswordHasher} implementations.
   *
   * @param password the password
   * @param salt     the salt value
   * @return the hashed password
   */
  private byte[] getSaltedKey(char[] password, String salt) {
    // The hasher is looked up on every call, so whichever hasher is current at that moment
    // determines the derived key for a given session key and salt.
    PasswordConfig config = ApplicationContextHolder.getBean(PasswordConfig.class);
    PasswordHasher hasher = config.createCurrentPasswordHasher();
    return hasher.hash(password, salt);
  }
}
