/*
 * Callers may chain setResource and setWebApiErrorFormatter before build, which renders the code's
 * message in the locale and passes code, name, message and resource to the formatter.
 */
package com.torneno.common.webapi;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

import java.util.Locale;

/**
 * Builds the body of a web API error response from an error code, localized in the given locale.
 * The formatter defaults to JSON.
 */
public class WebApiErrorBuilder {

  private final ErrorCode errorCode;
  private final Locale locale;
  private final Object[] arguments;
  /**
   * Stays null unless setResource is called; the JSON formatter then leaves out the "resource"
   * member.
   */
  private String resource;
  private WebApiErrorFormatter formatter = new WebApiErrorJsonFormatter();

  public WebApiErrorBuilder(ErrorCode errorCode, Locale locale) {
    // An empty array means the message is built with no arguments.
    this(errorCode, locale, new Object[0]);
  }

  public WebApiErrorBuilder(ErrorCode errorCode, Locale locale, Object[] arguments) {
    this.errorCode = errorCode;
    this.locale = locale;
    this.arguments = arguments;
  }

  public WebApiErrorBuilder setResource(String resource) {
    this.resource = resource;
    return this;
  }

  public WebApiErrorBuilder setWebApiErrorFormatter(WebApiErrorFormatter formatter) {
    this.formatter = formatter;
    return this;
  }

  public String build() {
    // The message is formatted with the locale at build time, so each call to build renders it
    // afresh.
    String message = errorCode.getMessageWithCode(new LocaleFormatter(locale), arguments);
    return formatter.format(errorCode.getCode(), errorCode.name(), message, resource);
  }
}
