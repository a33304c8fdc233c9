package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/** The object with the given id does not exist (or the caller may not know that it does). */
public class ObjectNotFoundException extends AppianException {
  private static final long serialVersionUID = 1L;

  private final Object id;

  public ObjectNotFoundException(Object id, ErrorCode errorCode, Object... args) {
    super(errorCode, args);
    this.id = id;
  }

  public Object getId() {
    return id;
  }
}
