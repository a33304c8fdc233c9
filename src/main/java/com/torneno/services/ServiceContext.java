package com.torneno.services;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The user a service call acts for, with the locale and time zone of that call.
 */
public interface ServiceContext {
  String getName();

  Locale getLocale();

  TimeZone getTimeZone();
}
