package com.torneno.process;

import com.torneno.common.config.AbstractConfiguration;

/** Settings of the process application (namespace {@code conf.process}). */
public class ProcessApplicationConfiguration extends AbstractConfiguration {
  public static final String NAMESPACE = "conf.process";

  public ProcessApplicationConfiguration() {
    super(NAMESPACE, true);
  }

  /** Milliseconds the client waits between analytics refreshes. */
  public long getAnalyticsSleepInterval() {
    return getLong("analytics.sleepInterval", 60000L);
  }
}
