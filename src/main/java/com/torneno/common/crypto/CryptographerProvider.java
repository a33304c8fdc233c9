package com.torneno.common.crypto;

/**
 * Gives the cryptographer to use at the moment of the call.
 */
public interface CryptographerProvider {

  Cryptographer get();
}
