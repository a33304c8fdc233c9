// Stand-in for the process engine's service configuration (a host, not rebuilt).
package com.torneno.services;

/**
 * Whether the process engine can be reached. This project runs no process engine, so it is off
 * unless the system property process.kougar.enabled is "true".
 */
public class ProcessKougarServiceConfig {

  private static final ProcessKougarServiceConfig CONFIG = new ProcessKougarServiceConfig();

  public static ProcessKougarServiceConfig getConfig() {
    return CONFIG;
  }

  /** True when the engine is on and the context names a user. */
  public boolean canAccess(ServiceContext serviceContext) {
    return Boolean.getBoolean("process.kougar.enabled") && serviceContext != null && serviceContext.getName() != null;
  }
}
