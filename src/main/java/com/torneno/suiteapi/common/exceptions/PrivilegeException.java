package com.torneno.suiteapi.common.exceptions;

/**
 * The caller lacks the privileges for an operation. Subclasses override {@link #getErrorCode()}
 * and {@link #getErrorCodeArguments(java.util.Locale)} to say which privilege is missing.
 */
public class PrivilegeException extends AppianException {
  private static final long serialVersionUID = 1L;

  public PrivilegeException() {
    super(ErrorCode.AUTHZ_INSUFFICIENT_PRIVILEGES);
  }

  public PrivilegeException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }
}
