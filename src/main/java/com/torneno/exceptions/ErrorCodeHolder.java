package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Locale;

/** An exception that carries an {@link ErrorCode} and the arguments of its message. */
public interface ErrorCodeHolder {

  ErrorCode getErrorCode();

  Object[] getErrorCodeArguments(Locale locale);
}
