package com.torneno.common.collect;

import com.google.common.base.Predicate;

/** Array helpers missing from Guava's ObjectArrays. */
public final class ObjectArrays2 {
  private ObjectArrays2() {
  }

  /** Whether some element of the array satisfies the predicate (false for a null or empty array). */
  public static <T> boolean any(T[] array, Predicate<? super T> predicate) {
    if (array == null) {
      return false;
    }
    for (T t : array) {
      if (predicate.apply(t)) {
        return true;
      }
    }
    return false;
  }
}
