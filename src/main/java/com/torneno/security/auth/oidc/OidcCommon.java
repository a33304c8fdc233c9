/*
 * Holds shared OIDC string constants (default friendly name and claim, feature-toggle and
 * persistence keys, the callback path, return-URL and audit keys) plus two static helpers. One
 * helper tests a request path against the callback path, and the other splits a scope string.
 */
package com.torneno.security.auth.oidc;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * A grab bag of static constants and methods used universally in oidc.
 */
public final class OidcCommon {
  public static final String DEFAULT_OIDC_FRIENDLY_NAME = "oidc";
  public static final String DEFAULT_COMMON_CLAIM = "sub";
  public static final String FEATURE_TOGGLE_KEY = "ae.data-integrations.oidc-auth-code";
  public static final String HTTP_CONNECTED_SYSTEMS_FEATURE_TOGGLE_KEY = "ae.iam.oidc-http-connected-systems";
  public static final String MULTIPLE_OIDC_FEATURE_TOGGLE_KEY = "ae.pev.multiple-oidc-providers";
  public static final String HTTP_CONNECTED_SYSTEMS_TOKEN_PERSISTENCE_KEY = "httpConnSystem.oidc.oidc";
  public static final String AUTH_CODE_CALLBACK_PATH = "oidc/callback";
  public static final String OIDC_AUDIT_FEATURE_TOGGLE_KEY = "ae.iam.oidc-audit-enabled";
  public static final String RETURN_URL_KEY = "OIDC-RETURN-URL-KEY";
  public static final String AUDIT_KEY_PREFIX = "conf.oidc";

  /**
   * Private, so the class cannot be instantiated.
   */
  private OidcCommon() {
    // this is a bag of static constants and methods
  }

  /**
   * Appends "/oidc/callback" to the base, keeps only the parsed path, and compares it to
   * requestUri ignoring case; a base whose path is /suite gives /suite/oidc/callback. A malformed
   * base is rethrown unchecked as RuntimeException.
   */
  public static boolean isOidcCallbackUri(String suiteBaseUri, String requestUri) {
    try {
      return new URI(suiteBaseUri + "/" + AUTH_CODE_CALLBACK_PATH).getPath().equalsIgnoreCase(requestUri);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * StringUtils.split breaks on whitespace, so "openid profile" gives two entries; a null input
   * gives null.
   */
  public static String[] parseScopes(String scopeString) {
    return StringUtils.split(scopeString);
  }
}
