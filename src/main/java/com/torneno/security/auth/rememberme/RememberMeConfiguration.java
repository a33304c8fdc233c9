package com.torneno.security.auth.rememberme;

import java.security.SecureRandom;

/**
 * Provides access to "remember me" configuration settings.
 * @deprecated prefer {@link RememberMeSettings} instead.
 * additionally consumers should limit their scope to just the
 * settings they need to make coupling more obvious.
 */
@Deprecated
public class RememberMeConfiguration {
  private final long tokenValidityMs;
  private final int tokenValiditySec;
  /**
   * A fresh random long per instance, so keys differ between instances and across restarts.
   */
  private final String key = createKey();
  private final boolean enabled;

  protected RememberMeConfiguration(boolean enabled, int tokenValiditySec) {
    // 1000L forces long arithmetic. For example, 2,592,000 s gives 2,592,000,000 ms, which would
    // overflow int.
    this.tokenValidityMs = tokenValiditySec * 1000L;
    this.tokenValiditySec = tokenValiditySec;
    this.enabled = enabled;
  }

  private String createKey() {
    return Long.toString(new SecureRandom().nextLong());
  }

  public long getLifespanMs() {
    return tokenValidityMs;
  }

  public int getLifespanSec() {
    return tokenValiditySec;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getKey() {
    return key;
  }

  @Override
  public String toString() {
    return new StringBuilder()
      .append("RememberMeConfiguration[ ")
      .append("key=").append(key)
      .append(",enabled=").append(enabled)
      .append(",lifespanSec=").append(tokenValiditySec)
      .append(" ]")
      .toString();
  }
}
