package com.torneno.ap2;

import com.torneno.common.config.AbstractConfiguration;

/** Settings of the portal application (namespace {@code conf.portal}). */
public class PortalApplicationConfiguration extends AbstractConfiguration {
  public static final String NAMESPACE = "conf.portal";

  public PortalApplicationConfiguration() {
    super(NAMESPACE, true);
  }

  /** The application name (e.g. the HTTP Basic realm). */
  public String getAppname() {
    return getString("appname", "Security");
  }
}
