// Stand-in for the legacy portal's date/time display settings (a host, not rebuilt).
package com.torneno.ap2;

public final class DateTimeConfig {

  private DateTimeConfig() {
  }

  /** Whether pages show the user's time zone label; system property ap2.displayTimezoneLabel, default true. */
  public static final boolean DISPLAY_TIMEZONE_LABEL =
      Boolean.parseBoolean(System.getProperty("ap2.displayTimezoneLabel", "true"));
}
