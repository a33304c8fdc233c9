package com.torneno.suiteapi.common.exceptions;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats error-code messages for one locale: the pattern comes from the error-code message bundle
 * ({@link #BUNDLE_NAME}, shipped in src/main/resources) and the arguments are filled in with
 * {@link MessageFormat} in that locale.
 */
public class LocaleFormatter {
  public static final String BUNDLE_NAME = "com.torneno.suiteapi.common.exceptions.ErrorCodeMessages";

  private final Locale locale;

  public LocaleFormatter(Locale locale) {
    this.locale = locale == null ? Locale.getDefault() : locale;
  }

  public Locale getLocale() {
    return locale;
  }

  /** The bundle text for the key, or null when the bundle has none. */
  public String getPattern(String key) {
    try {
      return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
    } catch (MissingResourceException e) {
      return null;
    }
  }

  public String format(String pattern, Object[] args) {
    if (args == null || args.length == 0) {
      // MessageFormat would still turn '' into ', so run it for consistency.
      return new MessageFormat(pattern, locale).format(new Object[0]);
    }
    return new MessageFormat(pattern, locale).format(args);
  }
}
