/*
 * Unchecked counterpart of AppianException, built the same way from an ErrorCode and arguments. It
 * can also wrap a checked AppianException and copy that exception's code and arguments. getMessage
 * formats in Locale.US and getLocalizedMessage in the default locale, both through
 * getLocalizedMessageWithErrorCode.
 */
package com.torneno.suiteapi.common.exceptions;

import java.util.Locale;

/**
 * Unchecked twin of {@link AppianException}: an {@link ErrorCode} with arguments, or a wrapped
 * AppianException whose code and arguments it takes over.
 */
public class AppianRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final ErrorCode errorCode;
  private final Object[] errorCodeArguments;

  public AppianRuntimeException(ErrorCode errorCode, Object... args) {
    super(errorCode == null ? null : errorCode.name());
    this.errorCode = errorCode;
    // Null varargs become an empty array, as in AppianException.
    this.errorCodeArguments = args == null ? new Object[0] : args;
  }

  public AppianRuntimeException(Throwable cause, ErrorCode errorCode, Object... args) {
    super(errorCode == null ? null : errorCode.name(), cause);
    this.errorCode = errorCode;
    this.errorCodeArguments = args == null ? new Object[0] : args;
  }

  public AppianRuntimeException(AppianException cause) {
    super(cause);
    // The wrapped exception's code is copied, so this exception reports the same code. Its
    // arguments are read once here, in Locale.US, using the protected accessor that this
    // same-package class can reach. Later changes to the cause's arguments are not reflected.
    this.errorCode = cause.getErrorCode();
    this.errorCodeArguments = cause.getErrorCodeArguments(Locale.US);
  }

  public AppianRuntimeException(Throwable cause) {
    super(cause);
    this.errorCode = ErrorCode.GENERIC_ERROR;
    // Any other cause maps to GENERIC_ERROR with the cause's message as its one argument. A null
    // cause gives a single null argument.
    this.errorCodeArguments = new Object[] {cause == null ? null : cause.getMessage()};
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * Public here, unlike the protected accessor in AppianException. The locale is ignored.
   */
  public Object[] getErrorCodeArguments(Locale locale) {
    return errorCodeArguments;
  }

  public String getLocalizedMessageWithErrorCode(Locale locale) {
    if (errorCode == null) {
      // Without a code, this falls back to the detail set in the constructor: the wrapped cause's
      // text, or null.
      return super.getMessage();
    }
    return errorCode.getMessageWithCode(new LocaleFormatter(locale), getErrorCodeArguments(locale));
  }

  @Override
  public String getMessage() {
    return getLocalizedMessageWithErrorCode(Locale.US);
  }

  @Override
  public String getLocalizedMessage() {
    return getLocalizedMessageWithErrorCode(Locale.getDefault());
  }
}
