/*
 * Unchecked counterpart that wraps the cause of an inbound authentication failure.
 */
package com.torneno.exceptions;

public class InboundAuthenticationRuntimeException extends RuntimeException {
  public InboundAuthenticationRuntimeException(Throwable cause){
    super(cause);
  }
}
