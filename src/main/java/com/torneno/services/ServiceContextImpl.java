/*
 * Immutable service context holding a username, locale and time zone. A null locale or time zone
 * is replaced at construction by the JVM default in force at that moment, so neither getter ever
 * returns null.
 */
package com.torneno.services;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

public class ServiceContextImpl implements ServiceContext, Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final Locale locale;
  private final TimeZone timeZone;

  public ServiceContextImpl(String name, Locale locale, TimeZone timeZone) {
    this.name = name;
    // The default is captured once. Changing the JVM default later does not affect contexts that
    // already exist.
    this.locale = locale == null ? Locale.getDefault() : locale;
    this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public TimeZone getTimeZone() {
    return timeZone;
  }

  @Override
  public String toString() {
    // Calls getID without a null check, which relies on the constructor always setting a time
    // zone.
    return "ServiceContext[" + name + ", " + locale + ", " + timeZone.getID() + "]";
  }
}
