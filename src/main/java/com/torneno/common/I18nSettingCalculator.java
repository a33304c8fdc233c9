package com.torneno.common;

import com.torneno.i18n.I18nConfiguration;
import com.torneno.i18n.LocaleUtils;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * Works out a request's locale, time zone and calendar: the locale is the browser's choice
 * ({@code Accept-Language}) when the site lets users choose and enables that locale, else the
 * primary one; time zone and calendar are the site defaults of {@link I18nConfiguration}.
 */
public class I18nSettingCalculator {

  private I18nConfiguration config() {
    return ConfigurationFactory.getConfiguration(I18nConfiguration.class);
  }

  public Locale getPreferredLocale(HttpServletRequest request) {
    if (!config().isUserPreferenceAllowed()) {
      return config().getPrimaryLocale();
    }
    return I18nUtils.getPrimaryIfInvalid(LocaleUtils.getLocaleFromHeader(request));
  }

  public TimeZone getPreferredTimeZone(HttpServletRequest request) {
    return config().getDefaultTimeZone();
  }

  public String getPreferredCalendarID(HttpServletRequest request) {
    return config().getDefaultCalendarId();
  }
}
