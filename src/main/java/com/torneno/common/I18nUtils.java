package com.torneno.common;

import com.torneno.i18n.I18nConfiguration;
import com.torneno.i18n.LocaleUtils;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;

/** Language helpers for requests and sessions, over {@link I18nConfiguration}. */
public final class I18nUtils {
  private static final List<String> RTL_LANGUAGES = List.of("ar", "he", "iw", "fa", "ur", "yi", "ji");

  private I18nUtils() {
  }

  private static I18nConfiguration config() {
    return ConfigurationFactory.getConfiguration(I18nConfiguration.class);
  }

  /** {@code rtl} for right-to-left languages, else {@code ltr}. */
  public static String getDirectionality(Locale locale) {
    return locale != null && RTL_LANGUAGES.contains(locale.getLanguage()) ? "rtl" : "ltr";
  }

  /** The locale if the site enables it (or its language), else the primary locale. */
  public static Locale getPrimaryIfInvalid(Locale locale) {
    I18nConfiguration config = config();
    if (locale == null) {
      return config.getPrimaryLocale();
    }
    List<Locale> enabled = config.getEnabledLocales();
    if (enabled.contains(locale)) {
      return locale;
    }
    for (Locale l : enabled) {
      if (l.getLanguage().equals(locale.getLanguage())) {
        return l;
      }
    }
    return config.getPrimaryLocale();
  }

  public static Locale getLocaleFromHeaderOrPrimary(HttpServletRequest request) {
    return getPrimaryIfInvalid(LocaleUtils.getLocaleFromHeader(request));
  }

  /**
   * Session attributes {@code enabledLocales} (the Locale list), {@code enabledLocalesStrings}
   * (their language tags) and {@code siteLocaleSettings} (tag to display name).
   */
  public static void addEnabledLocalesToSession(HttpSession session) {
    List<Locale> enabled = config().getEnabledLocales();
    List<String> tags = new ArrayList<>();
    Map<String, String> settings = new LinkedHashMap<>();
    for (Locale l : enabled) {
      tags.add(l.toLanguageTag());
      settings.put(l.toLanguageTag(), l.getDisplayName(l));
    }
    session.setAttribute("enabledLocales", enabled);
    session.setAttribute("enabledLocalesStrings", tags);
    session.setAttribute("siteLocaleSettings", settings);
  }

  /** Session attributes {@code dateFormat}, {@code timeFormat}, {@code dateTimeFormat}: the patterns of the session locale. */
  public static void addDisplayFormatsToSession(HttpSession session) {
    Locale locale = sessionLocale(session);
    session.setAttribute("dateFormat", pattern(DateFormat.getDateInstance(DateFormat.SHORT, locale)));
    session.setAttribute("timeFormat", pattern(DateFormat.getTimeInstance(DateFormat.SHORT, locale)));
    session.setAttribute("dateTimeFormat", pattern(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale)));
  }

  /** Session attribute {@code timePickerOptions}: the times of day in half-hour steps, in the session locale's format. */
  public static void setTimePickerOptionsInSession(HttpSession session) {
    DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, sessionLocale(session));
    Calendar cal = Calendar.getInstance();
    cal.clear();
    List<String> options = new ArrayList<>();
    for (int i = 0; i < 48; i++) {
      cal.set(Calendar.HOUR_OF_DAY, i / 2);
      cal.set(Calendar.MINUTE, (i % 2) * 30);
      options.add(format.format(cal.getTime()));
    }
    session.setAttribute("timePickerOptions", options);
  }

  private static Locale sessionLocale(HttpSession session) {
    Object locale = Config.get(session, Config.FMT_LOCALE);
    return locale instanceof Locale ? (Locale) locale : config().getPrimaryLocale();
  }

  private static String pattern(DateFormat format) {
    return format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : format.toString();
  }
}
