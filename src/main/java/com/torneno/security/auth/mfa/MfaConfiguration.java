/*
 * Supplies the rate-limit settings for verification code sends from the conf.mfa resource bundle.
 * Each getter passes one of the constants here as its fallback: a 15-minute look-back window and
 * at most 5 code sends.
 */
package com.torneno.security.auth.mfa;

import com.torneno.common.config.AbstractConfiguration;

public class MfaConfiguration extends AbstractConfiguration implements MfaConf{
  public static final String RESOURCE_BUNDLE_NAME = "conf.mfa";
  public static final long DEFAULT_RATE_LIMIT_WINDOW_IN_MINS = 15;
  public static final int DEFAULT_MAX_ALLOWED_CODE_SEND_COUNT = 5;

  public MfaConfiguration() {
    super(RESOURCE_BUNDLE_NAME, true /* allowInvalidProperties */);
  }

  /**
   * Returns how long to look back in minutes when considering what to limit.
   */
  @Override
  public long getCodeSendRateLimitingTimeWindowInMins() {
    return getLong("rate.limit.RATE_LIMIT_WINDOW_IN_MINS", DEFAULT_RATE_LIMIT_WINDOW_IN_MINS);
  }

  @Override
  public int getMaxAllowedCodeSendCount() {
    // Read from the same rate.limit property prefix as the window setting.
    return getInt("rate.limit.MAX_ALLOWED_CODE_SEND_COUNT", DEFAULT_MAX_ALLOWED_CODE_SEND_COUNT);
  }
}
