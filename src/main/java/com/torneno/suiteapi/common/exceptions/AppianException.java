/*
 * Checked exception that carries an ErrorCode and its arguments instead of a fixed text.
 * getMessage and getLocalizedMessage both build their text through
 * getLocalizedMessageWithErrorCode, using Locale.US and the default locale respectively.
 * Subclasses change the output by overriding getErrorCode or getErrorCodeArguments.
 */
package com.torneno.suiteapi.common.exceptions;

import java.util.Locale;

/**
 * Checked base exception of the platform API. It carries an {@link ErrorCode} and its arguments;
 * the message is the code's bundle text in the requested locale.
 */
public class AppianException extends Exception {
  private static final long serialVersionUID = 1L;

  private final ErrorCode errorCode;
  private final Object[] errorCodeArguments;

  public AppianException() {
    this(ErrorCode.GENERIC_ERROR);
  }

  public AppianException(ErrorCode errorCode, Object... args) {
    // The superclass detail is the code's name, or null. That detail only shows up when the code
    // is null, through the fallback in getLocalizedMessageWithErrorCode.
    super(errorCode == null ? null : errorCode.name());
    this.errorCode = errorCode;
    // A null varargs array is replaced by an empty one, so formatting never receives null
    // arguments.
    this.errorCodeArguments = args == null ? new Object[0] : args;
  }

  public AppianException(Throwable cause, ErrorCode errorCode, Object... args) {
    super(errorCode == null ? null : errorCode.name(), cause);
    this.errorCode = errorCode;
    this.errorCodeArguments = args == null ? new Object[0] : args;
  }

  public AppianException(String message) {
    super(message);
    this.errorCode = ErrorCode.GENERIC_ERROR;
    // A plain message becomes the single argument of GENERIC_ERROR, so the bundle pattern decides
    // where the text appears.
    this.errorCodeArguments = new Object[] {message};
  }

  public AppianException(Throwable cause) {
    super(cause);
    this.errorCode = ErrorCode.GENERIC_ERROR;
    // The cause's message becomes the argument. A null cause gives a single null argument, not an
    // empty array.
    this.errorCodeArguments = new Object[] {cause == null ? null : cause.getMessage()};
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * The locale is ignored here. It exists for subclasses that build locale-dependent arguments.
   */
  protected Object[] getErrorCodeArguments(Locale locale) {
    return errorCodeArguments;
  }

  /** The error code's message with its code, in the given locale. */
  public String getLocalizedMessageWithErrorCode(Locale locale) {
    ErrorCode code = getErrorCode();
    if (code == null) {
      // With no code there is no pattern to format, so the superclass's own detail message is
      // returned.
      return super.getMessage();
    }
    return code.getMessageWithCode(new LocaleFormatter(locale), getErrorCodeArguments(locale));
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
