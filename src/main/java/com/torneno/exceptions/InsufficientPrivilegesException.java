/*
 * Along with the error code and message arguments given to PrivilegeException, it keeps the
 * refused user's name and the object's key.
 */
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

/** The user may not act on the object with the given id. */
public class InsufficientPrivilegesException extends PrivilegeException {
  private static final long serialVersionUID = 1L;

  private final String username;
  /**
   * Typed Object so any key fits; EntityServiceTxImpl.update passes the whole entity here.
   */
  private final Object id;

  public InsufficientPrivilegesException(String username, Object id, ErrorCode errorCode, Object... args) {
    super(errorCode, args);
    this.username = username;
    this.id = id;
  }

  public String getUsername() {
    return username;
  }

  public Object getId() {
    return id;
  }
}
