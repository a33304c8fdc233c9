/*
 * Derives remember-me settings from the admin security configuration's token expiration, counted
 * in days, reading that value anew on every call. The key is a random long created once for each
 * instance.
 */
package com.torneno.security.auth.rememberme;

import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.google.common.primitives.Ints;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

/**
 * Provides access to "remember me" configuration settings.
 * @see RememberMeSpringConfig
 */
public class RememberMeSettings {
  /**
   * Each instance draws its own random long, so two RememberMeSettings objects give different
   * keys.
   */
  private final String key = createKey();
  private final AdminSecurityConfiguration config;

  public RememberMeSettings(AdminSecurityConfiguration adminSecurityConfiguration) {
    this.config = adminSecurityConfiguration;
  }

  private String createKey() {
    return Long.toString(new SecureRandom().nextLong());
  }

  public long getLifespanMs() {
    return TimeUnit.DAYS.toMillis(config.getRememberMeTokenExpiration());
  }

  public int getLifespanSec() {
    // Saturated to fit an int: 30 days is 2592000 seconds, and a very large day count clamps to
    // Integer.MAX_VALUE instead of overflowing.
    return Ints.saturatedCast(TimeUnit.DAYS.toSeconds(config.getRememberMeTokenExpiration()));
  }

  public boolean isEnabled() {
    // Any nonzero expiration, negative ones included, counts as enabled; only zero turns
    // remember-me off.
    return config.getRememberMeTokenExpiration() != 0;
  }

  public String getKey() {
    return key;
  }

  @Override
  public String toString() {
    return new StringBuilder()
      .append("RememberMeConfiguration[ ")
      .append("key=").append(key)
      .append(",enabled=").append(isEnabled())
      .append(",lifespanSec=").append(getLifespanSec())
      .append(" ]")
      .toString();
  }
}
