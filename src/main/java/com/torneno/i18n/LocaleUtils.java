package com.torneno.i18n;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/** Locale helpers. */
public final class LocaleUtils {
  private LocaleUtils() {
  }

  /** The preferred locale of the request's {@code Accept-Language} header, or null when it has none. */
  public static Locale getLocaleFromHeader(HttpServletRequest request) {
    String header = request.getHeader("Accept-Language");
    if (header == null || header.trim().isEmpty()) {
      return null;
    }
    try {
      List<Locale.LanguageRange> ranges = Locale.LanguageRange.parse(header);
      for (Locale.LanguageRange range : ranges) {
        if (!"*".equals(range.getRange())) {
          return Locale.forLanguageTag(range.getRange());
        }
      }
    } catch (IllegalArgumentException e) {
      return null;
    }
    return null;
  }
}
