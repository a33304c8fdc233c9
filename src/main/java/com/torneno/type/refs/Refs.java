/*
 * Guava function factory that returns each ref's id, typed by the ref's id type.
 */
package com.torneno.type.refs;

import com.google.common.base.Function;

public final class Refs {
  private Refs() {
  }

  public static <I> Function<Ref<I, ?>, I> selectId() {
    return new Function<Ref<I, ?>, I>() {
      @Override
      public I apply(Ref<I, ?> input) {
        return input.getId();
      }
    };
  }
}
