package com.torneno.security.auth.sso;

import java.util.Map;

import javax.annotation.Nonnull;

// Collection that groups the commonly used constants and methods that can be used across SSO
public final class SsoCommon {

  /**
   * Feature toggle key for the unified SSO admin console at {@link #SINGLE_SIGNON_URI}.
   */
  public static final String UNIFIED_SSO_ADMIN_CONSOLE_FEATURE_TOGGLE_KEY = "ae.iam.unified-sso-admin-console";

  /**
   * Shared by the unified, sign-in and legacy console paths, so changing it moves all of them.
   */
  private static final String ADMIN_PAGE_PREFIX = "/admin/page";

  // Unified SSO admin console URL
  public static final String SINGLE_SIGNON_URI = ADMIN_PAGE_PREFIX + "/single-sign-on";

  public static final String SIGNIN_PAGE_URI = ADMIN_PAGE_PREFIX + "/sign-in-page";

  public static final String AUTH_PROVIDER_NATIVE = "native";

  // Legacy SSO admin console URLs mapped to their query param values
  private static final Map<String, String> LEGACY_SSO_URL_QUERY_PARAM_MAP = Map.of(
          ADMIN_PAGE_PREFIX + "/saml", "saml",
          ADMIN_PAGE_PREFIX + "/saml/", "saml",
          ADMIN_PAGE_PREFIX + "/oidc", "oidc",
          ADMIN_PAGE_PREFIX + "/oidc/", "oidc",
          ADMIN_PAGE_PREFIX + "/piee", "piee",
          ADMIN_PAGE_PREFIX + "/piee/", "piee"
  );

  /**
   * Each legacy path is listed with and without a trailing slash so both forms match. Map.of makes
   * the map immutable.
   */
  @Nonnull
  public static Map<String, String> getLegacySsoUrlQueryParamMap() {
    return LEGACY_SSO_URL_QUERY_PARAM_MAP;
  }

  /**
   * Holds only constants and static methods, so it is never instantiated.
   */
  private SsoCommon() { }
}
