package com.torneno.suiteapi.common.exceptions;

/**
 * A username or id does not name an existing user. Unchecked, and unrelated to
 * {@link InvalidGroupException}: the callers throw it from methods that declare nothing and catch
 * the two in one multi-catch.
 */
public class InvalidUserException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public InvalidUserException() {
    super();
  }

  public InvalidUserException(String message) {
    super(message);
  }

  public InvalidUserException(String message, Throwable cause) {
    super(message, cause);
  }

  public InvalidUserException(Throwable cause) {
    super(cause);
  }
}
