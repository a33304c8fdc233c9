/*
 * Reads OIDC-related values from the suite configuration through the OidcSuiteConfiguration
 * interface, passing the base URI through as is.
 */
package com.torneno.security.auth.oidc;

import com.torneno.suite.SuiteConfiguration;

public class OidcSuiteConfigurationAdapter implements OidcSuiteConfiguration {
  private static final String OIDC_PROPERTIES_KEY = "oidc";

  private static final String AUTH_TIMEOUT_MILLISECONDS_KEY = "auth-timeout-milliseconds";
  public static final int AUTH_TIMEOUT_MILLISECONDS_DEFAULT = 10000;

  private final SuiteConfiguration suiteConfiguration;

  public OidcSuiteConfigurationAdapter(SuiteConfiguration suiteConfiguration) {
    this.suiteConfiguration = suiteConfiguration;
  }

  public String getBaseUri() {
    return this.suiteConfiguration.getBaseUri();
  }

  public int getAuthTimeoutMilliseconds() {
    // The key is "oidc" + "." + "auth-timeout-milliseconds", giving
    // oidc.auth-timeout-milliseconds.
    String key = OIDC_PROPERTIES_KEY + "." + AUTH_TIMEOUT_MILLISECONDS_KEY;
    // getInt returns the configured value, or 10000 (ten seconds) when the key is not set.
    return this.suiteConfiguration.getInt(key, AUTH_TIMEOUT_MILLISECONDS_DEFAULT);
  }
}
