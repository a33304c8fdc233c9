/*
 * Checked exception declared by the RSA key repository's getters, wrapping a cause with an
 * optional message.
 */
package com.torneno.crypto;

public class RsaKeysRetrievalException extends Exception{
  public RsaKeysRetrievalException(String message, Throwable cause) {
    super(message, cause);
  }

  public RsaKeysRetrievalException(Throwable cause) {
    super(cause);
  }
}
