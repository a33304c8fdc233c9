package com.torneno.common;

/** Unchecked casts in one place. */
public final class CastUtil {
  private CastUtil() {
  }

  /** The object as the type the caller expects (no check: a wrong type fails where it is used). */
  @SuppressWarnings("unchecked")
  public static <T> T cast(Object o) {
    return (T) o;
  }
}
