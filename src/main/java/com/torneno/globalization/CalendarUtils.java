package com.torneno.globalization;

import java.sql.Timestamp;
import java.util.Locale;
import java.util.TimeZone;

/** Calendar and time-zone display helpers. */
public final class CalendarUtils {
  private CalendarUtils() {
  }

  /**
   * The time zone's name as shown at the given instant (daylight-saving name when it applies).
   *
   * @param style 0 for the short name (e.g. {@code CET}), anything else for the long name
   */
  public static String getTimeZoneLabel(TimeZone timeZone, Locale locale, Timestamp at, int style) {
    boolean daylight = at != null && timeZone.inDaylightTime(at);
    return timeZone.getDisplayName(daylight, style == TimeZone.SHORT ? TimeZone.SHORT : TimeZone.LONG, locale);
  }
}
