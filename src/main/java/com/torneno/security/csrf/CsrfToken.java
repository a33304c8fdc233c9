package com.torneno.security.csrf;

import java.io.Serializable;

/**
 * Represents the CSRF token which can manage secure transactions
 * across the whole site for double submit cookie implementation.
 */
public final class CsrfToken implements Serializable {

  private final String value;

  /**
   * Creates a new instance
   *
   * @param token the token value. Cannot be null.
   */
  public CsrfToken(String token) {
    if (token == null) {
      throw new NullPointerException("A value is required.");
    }

    this.value = token;
  }

  @Override
  public boolean equals(Object token) {
    if (token instanceof CsrfToken) {
      return value.equals(((CsrfToken)token).value);
    }

    return false;
  }

  public boolean equals(String token) {
    return value.equals(token);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }  
}
