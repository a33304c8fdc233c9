/*
 * Carries a user's SCS key across remember-me logins by keeping it encrypted in its own HttpOnly
 * cookie. After a login, addScsTokenCookieToResponse salts and encrypts the key into that cookie.
 * On an automatic login, loadScsTokenFromRequest decrypts the cookie and puts the key back on the
 * user details. Clearing sends an empty cookie with zero age. The cryptographer is fetched from
 * the application context on first use and then kept in a static field that all instances share.
 * Any encryption or decryption failure surfaces as a RememberMeAuthenticationException.
 */
package com.torneno.security.auth.rememberme;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.crypto.Cryptographer;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.google.common.annotations.VisibleForTesting;

import java.security.SecureRandom;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationException;

public class RememberMeScsHandler {
  public static final String SCS_TOKEN_COOKIE = "SCS_REMEMBER_ME_COOKIE";

  private static final String MISSING_OR_INVALID_TOKEN = "Missing or invalid SCS cookie token";

  private static final Logger LOG = Logger.getLogger(RememberMeScsHandler.class);

  /**
   * Set lazily by getCryptographer; because it is static, every handler uses the same one.
   */
  private static Cryptographer cryptographer;
  private final RememberMeSettings rememberMeSettings;

  public RememberMeScsHandler(RememberMeSettings rememberMeSettings) {
    this.rememberMeSettings = rememberMeSettings;
  }

  public void addScsTokenCookieToResponse(AppianUserDetails appianUserDetails, HttpServletRequest request, HttpServletResponse response) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Adding scs token to response for " + appianUserDetails.getUsername());
    }
    char[] scsKey = appianUserDetails.getScsKey();
    // A null or empty key writes no cookie at all, so a later load finds none and leaves the
    // details' key unset.
    if (scsKey == null || scsKey.length <= 0) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Not adding SCS token to response - SCS token is empty for " + appianUserDetails.getUsername());
      }
      return;
    }

    String encryptedScsKey = encrypt(scsKey);
    // The cookie lives as long as a remember-me token; for example, a 14-day expiration gives a
    // maxAge of 1209600 seconds.
    addCookieToResponse(request, response, encryptedScsKey, rememberMeSettings.getLifespanSec());
  }

  public void clearScsTokenCookieFromResponse(AppianUserDetails appianUserDetails, HttpServletRequest request, HttpServletResponse response) {
    if (LOG.isDebugEnabled()) {
      String username = appianUserDetails == null ? "" : appianUserDetails.getUsername();
      LOG.debug("Clearing scs token from response for " + username);
    }
    // A null value with maxAge 0 makes the browser drop the cookie; this also runs when the user
    // details are null.
    addCookieToResponse(request, response, null, 0);
  }

  private static void addCookieToResponse(HttpServletRequest request, HttpServletResponse response, String value, int maxAge) {
    Cookie scsKeyCookie = new Cookie(SCS_TOKEN_COOKIE, value);
    // The path is the context path, so the cookie covers the whole application and the clearing
    // cookie, set on the same path, replaces it.
    scsKeyCookie.setPath(request.getContextPath());
    scsKeyCookie.setMaxAge(maxAge);
    scsKeyCookie.setHttpOnly(true);
    // The secure flag follows whether the configured scheme is secure.
    scsKeyCookie.setSecure(ConfigurationFactory.getConfiguration(SuiteConfiguration.class).isSchemeSecure());

    response.addCookie(scsKeyCookie);
  }

  public void loadScsTokenFromRequest(AppianUserDetails appianUserDetails, HttpServletRequest request) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Loading SCS token from request for " + appianUserDetails.getUsername());
    }
    Cookie scsTokenCookie = null;
    if (request.getCookies() != null) {
      // If several cookies share the name, the last one in the array is used.
      for (Cookie cookie : request.getCookies()) {
        if (SCS_TOKEN_COOKIE.equals(cookie.getName())) {
          scsTokenCookie = cookie;
        }
      }
    }
    if (scsTokenCookie != null) {
      String encryptedScsKey = scsTokenCookie.getValue();

      // A cookie that cannot be decrypted throws here and aborts the automatic login instead of
      // going on without a key.
      char[] rawScsKey = decrypt(encryptedScsKey);

      if (LOG.isDebugEnabled()) {
        LOG.debug("Successully loaded SCS token from request for " + appianUserDetails.getUsername());
      }
      appianUserDetails.setScsKey(rawScsKey);
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Remember me cookie exists but no remember me SCS cookie found. " + appianUserDetails.getUsername()
            + " will not be able to access SCS.");
      }
    }
  }

  private static final SecureRandom SECURE_RANDOM = new SecureRandom();
  /**
   * Salt length in characters; decrypt strips exactly this many characters, so the two must agree.
   */
  private static final int SALT_LENGTH = 8;

  @VisibleForTesting
  public static String encrypt(char[] plainScsKey) {
    try {
      // 16 bytes Base64-encode to 24 characters, so the 8-character salt can always be cut from
      // them.
      byte[] randomBytes = new byte[16];
      SECURE_RANDOM.nextBytes(randomBytes);

      // this allows the same token to be encrypted multiple times to different cipher texts
      // so to reduce the amount of info an attacker could gain from seeing multiple cookies.
      // The salt is the first 8 Base64 chars of the random bytes.
      String salt = Base64.encodeBase64String(randomBytes).substring(0, SALT_LENGTH);

      // The cipher text covers the salt followed by the key; for example, salt "AbCdEfGh" and key
      // "k1" encrypt the string "AbCdEfGhk1".
      return getCryptographer().encrypt(salt + new String(plainScsKey));
    } catch (Exception e) {
      LOG.error("Unable to encrypt scs token", e);
      throw new RememberMeAuthenticationException(MISSING_OR_INVALID_TOKEN);
    }
  }

  private static char[] decrypt(String opaqueScsKey) {
    try {
      // Drops the leading salt, so a decrypted "AbCdEfGhk1" gives the key "k1". A plaintext
      // shorter than 8 characters throws and is reported as a missing or invalid token.
      return getCryptographer().decrypt(opaqueScsKey).substring(SALT_LENGTH).toCharArray();
    } catch (Exception e) {
      LOG.error("Unable to decrypt scs token", e);
      throw new RememberMeAuthenticationException(MISSING_OR_INVALID_TOKEN);
    }
  }

  private static Cryptographer getCryptographer() {
    if (cryptographer == null) {
      // Looked up under the remember-me SCS key alias from the key store configuration bean, then
      // reused on later calls.
      cryptographer = ApplicationContextHolder.getBean(KeyStoreConfig.class).getCryptographer(Cryptographer.KeyAlias.REMEMBER_ME_SCS_TOKEN);
    }
    return cryptographer;
  }
}
