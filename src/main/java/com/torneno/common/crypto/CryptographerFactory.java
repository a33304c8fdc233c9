package com.torneno.common.crypto;

/**
 * Builds a cryptographer from key material of type T.
 */
public interface CryptographerFactory<T> {

  Cryptographer buildCryptographer(T keyMaterial);
}
