/*
 * Signals, as a Spring Security authentication failure, that a client's version is below the
 * minimum the server accepts, and keeps both versions for callers. It exposes a fixed error code
 * that takes no message arguments, and toString adds both versions after the US-English code
 * message.
 */
package com.torneno.security.auth.mobile;

import com.torneno.common.AppianVersion;
import com.torneno.exceptions.ErrorCodeHolder;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

import java.util.Locale;

import org.springframework.security.core.AuthenticationException;

public class NewerClientVersionRequiredException extends AuthenticationException implements ErrorCodeHolder {
  private static final ErrorCode ERROR_CODE = ErrorCode.WEB_API_MOBILE_NEWER_CLIENT_VERSION_REQUIRED;
  private final AppianVersion clientVersion;
  private final AppianVersion minRequiredVersion;

  public NewerClientVersionRequiredException(AppianVersion clientVersion, AppianVersion minRequiredVersion) {
    // The superclass message is the error code's string form; readable text comes from
    // getErrorCode and getErrorCodeArguments.
    super(ERROR_CODE.toString());
    this.clientVersion = clientVersion;
    this.minRequiredVersion = minRequiredVersion;
  }

  public AppianVersion getClientVersion() {
    return clientVersion;
  }

  public AppianVersion getMinRequiredVersion() {
    return minRequiredVersion;
  }

  @Override
  public String toString() {
    // Always formats in US English, with the same empty argument array that getErrorCodeArguments
    // returns.
    String message = ERROR_CODE.getMessageWithCode(new LocaleFormatter(Locale.US), getErrorCodeArguments(Locale.US));
    return this.getClass().getName() + ": " + message + " clientVersion=" + clientVersion + ", minRequiredVersion=" + minRequiredVersion;
  }

  @Override
  public ErrorCode getErrorCode() {
    return ERROR_CODE;
  }

  @Override
  public Object[] getErrorCodeArguments(Locale locale) {
    // Empty for every locale, so the versions appear only through the getters and toString, never
    // in the formatted message.
    return new Object[] {};
  }
}
