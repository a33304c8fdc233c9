package com.torneno.suite.cfg;

import com.torneno.common.AppianVersion;
import com.torneno.common.config.AbstractConfiguration;

/**
 * The security settings an administrator sets (namespace {@code conf.admin-security}): sessions,
 * remember-me, mobile clients, MFA group, failed sign-in limit. The keys are the
 * {@link SecurityProperty} names.
 */
public class AdminSecurityConfiguration extends AbstractConfiguration {
  public static final String NAMESPACE = "conf.admin-security";

  /** The settings, with their keys and the value that switches the feature off. */
  public enum SecurityProperty {
    /** Sessions a user may have at once; {@link #disabledValue} (0) means no limit. */
    MaxConcurrentSessions("maxConcurrentSessions", 0),
    /** Days a remember-me token lasts; 0 switches remember-me off. */
    RememberMeTokenExpiration("rememberMeTokenExpiration", 0),
    /** Minutes before the session times out at which the user is warned. */
    SessionTimeoutWarnInMinutes("sessionTimeoutWarnInMinutes", 0),
    MobileRequiresPasscode("mobileRequiresPasscode", Boolean.FALSE),
    AndroidMinVersion("mobile.android.minVersion", ""),
    IosMinVersion("mobile.ios.minVersion", ""),
    AndroidMinOS("mobile.android.minOS", ""),
    IosMinOS("mobile.ios.minOS", ""),
    /** Uuid of the group whose members must use multi-factor authentication; empty for none. */
    MfaGroupSelection("mfaGroupSelection", "");

    private final String key;
    public final Object disabledValue;

    SecurityProperty(String key, Object disabledValue) {
      this.key = key;
      this.disabledValue = disabledValue;
    }

    public String getKey() {
      return key;
    }
  }

  public AdminSecurityConfiguration() {
    super(NAMESPACE, true);
  }

  public int getMaxConcurrentSessions() {
    return getInt(SecurityProperty.MaxConcurrentSessions.getKey(), (Integer) SecurityProperty.MaxConcurrentSessions.disabledValue);
  }

  /** In days; 0 = remember-me off. */
  public int getRememberMeTokenExpiration() {
    return getInt(SecurityProperty.RememberMeTokenExpiration.getKey(), 0);
  }

  public Integer getSessionTimeoutWarnInMinutes() {
    return getInt(SecurityProperty.SessionTimeoutWarnInMinutes.getKey(), 5);
  }

  public boolean getMobileRequiresPasscode() {
    return getBoolean(SecurityProperty.MobileRequiresPasscode.getKey(), false);
  }

  public AppianVersion getAndroidMinVersion() {
    return getVersion(SecurityProperty.AndroidMinVersion.getKey());
  }

  public AppianVersion getIosMinVersion() {
    return getVersion(SecurityProperty.IosMinVersion.getKey());
  }

  public AppianVersion getAndroidMinOS() {
    return getVersion(SecurityProperty.AndroidMinOS.getKey());
  }

  public AppianVersion getIosMinOS() {
    return getVersion(SecurityProperty.IosMinOS.getKey());
  }

  /** The MFA group uuid, or null when none is chosen. */
  public String getMfaGroupSelection() {
    String uuid = getString(SecurityProperty.MfaGroupSelection.getKey(), "");
    return uuid.isEmpty() ? null : uuid;
  }
}
