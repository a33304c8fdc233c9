package com.torneno.i18n;

import com.torneno.common.config.AbstractConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Language and time settings of the site (namespace {@code conf.i18n}): the primary locale, the
 * enabled locales (comma-separated language tags such as {@code en-US,fr-FR}), the default time
 * zone and calendar.
 */
public class I18nConfiguration extends AbstractConfiguration {
  public static final String NAMESPACE = "conf.i18n";

  public I18nConfiguration() {
    super(NAMESPACE, true);
  }

  public Locale getPrimaryLocale() {
    return Locale.forLanguageTag(getString("locale.primary", "en-US").replace('_', '-'));
  }

  /** The enabled locales, the primary one first. */
  public List<Locale> getEnabledLocales() {
    List<Locale> locales = new ArrayList<>();
    locales.add(getPrimaryLocale());
    for (String tag : getList("locale.enabled", Collections.<String>emptyList())) {
      Locale l = Locale.forLanguageTag(tag.replace('_', '-'));
      if (!locales.contains(l)) {
        locales.add(l);
      }
    }
    return Collections.unmodifiableList(locales);
  }

  public TimeZone getDefaultTimeZone() {
    return TimeZone.getTimeZone(getString("timezone.default", "GMT"));
  }

  public String getDefaultCalendarId() {
    return getString("calendar.default", "gregorian");
  }

  /** Whether users may choose their own locale and time zone (else the site's apply). */
  public boolean isUserPreferenceAllowed() {
    return getBoolean("userPreference.allowed", true);
  }
}
