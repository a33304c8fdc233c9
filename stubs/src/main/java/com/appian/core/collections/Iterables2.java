// Stand-in for the platform's collection helpers (a host library, not rebuilt).
package com.appian.core.collections;

import com.google.common.base.Equivalence;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

public final class Iterables2 {

  private Iterables2() {
  }

  /** A function of three arguments. */
  public interface Function3<A, B, C, R> {
    R apply(A a, B b, C c);
  }

  /** Maps each element to an iterable and concatenates the results, lazily, in order. */
  public static <A, B> Iterable<B> selectMany(Iterable<A> source, Function<? super A, ? extends Iterable<? extends B>> f) {
    return FluentIterable.from(source).transformAndConcat(f);
  }

  /** Maps each element, lazily, in order. */
  public static <A, B> Iterable<B> select(Iterable<A> source, Function<? super A, ? extends B> f) {
    return Iterables.transform(source, f);
  }

  public static <T> T firstOrNull(Iterable<T> source) {
    return Iterables.getFirst(source, null);
  }

  /** An order-independent hash of the elements under the given equivalence. */
  public static <T> int hash(Iterable<T> source, Equivalence<? super T> equivalence) {
    int h = 0;
    for (T t : source) {
      h += equivalence.hash(t);
    }
    return h;
  }
}
