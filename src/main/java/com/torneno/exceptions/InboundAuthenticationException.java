/*
 * Checked exception that wraps the cause of an inbound authentication failure.
 */
package com.torneno.exceptions;

public class InboundAuthenticationException extends Exception {
  public InboundAuthenticationException(Throwable cause){
    super(cause);
  }
}
