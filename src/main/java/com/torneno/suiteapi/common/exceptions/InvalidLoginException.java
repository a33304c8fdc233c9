package com.torneno.suiteapi.common.exceptions;

/** A sign-in attempt failed (unknown or deactivated user, wrong credentials). Checked. */
public class InvalidLoginException extends Exception {
  private static final long serialVersionUID = 1L;

  public InvalidLoginException(String message) {
    super(message);
  }

  public InvalidLoginException(Throwable cause) {
    super(cause);
  }
}
