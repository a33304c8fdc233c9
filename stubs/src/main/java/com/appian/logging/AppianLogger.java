// Stand-in for the platform's logger wrapper (a host library, not rebuilt); writes through log4j.
package com.appian.logging;

import org.apache.log4j.Logger;

public final class AppianLogger {

  private final Logger logger;

  private AppianLogger(Logger logger) {
    this.logger = logger;
  }

  public static AppianLogger getLogger(Class<?> clazz) {
    return new AppianLogger(Logger.getLogger(clazz));
  }

  public boolean isDebugEnabled() {
    return logger.isDebugEnabled();
  }

  public void debug(String message) {
    logger.debug(message);
  }

  /** The throwable comes first, then the message. */
  public void error(Throwable t, String message) {
    logger.error(message, t);
  }
}
