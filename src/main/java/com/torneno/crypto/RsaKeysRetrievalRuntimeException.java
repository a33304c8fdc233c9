/*
 * Unchecked wrapper for an RSA key retrieval failure, so callers need no throws clause.
 */
package com.torneno.crypto;

public class RsaKeysRetrievalRuntimeException extends RuntimeException {
  public RsaKeysRetrievalRuntimeException(Throwable cause) {
    super(cause);
  }
}
