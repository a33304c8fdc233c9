package com.torneno.common.monitoring;

import com.torneno.common.config.AbstractConfiguration;

/** Monitoring settings (namespace {@code conf.monitoring}). */
public class MonitoringConfiguration extends AbstractConfiguration {
  public static final String NAMESPACE = "conf.monitoring";

  public MonitoringConfiguration() {
    super(NAMESPACE, true);
  }

  /** The level from which the browser client sends its log lines to the server (e.g. {@code ERROR}). */
  public String clientSideLoggingLevel() {
    return getString("clientSideLogging.level", "ERROR");
  }
}
