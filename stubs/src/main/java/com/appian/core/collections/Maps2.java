// Stand-in for the platform's collection helpers (a host library, not rebuilt).
package com.appian.core.collections;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Maps2 {

  private Maps2() {
  }

  /** An immutable map holding the given entries, in their iteration order. */
  public static <K, V> Map<K, V> immutableMapFromEntries(Set<Map.Entry<K, V>> entries) {
    ImmutableMap.Builder<K, V> builder = ImmutableMap.builder();
    for (Map.Entry<K, V> e : entries) {
      builder.put(e.getKey(), e.getValue());
    }
    return builder.build();
  }

  /** Indexes the values by the key the function gives; a later value with the same key wins. */
  public static <K, V> Map<K, V> newLinkedHashMap(Iterable<V> values, Function<? super V, K> keyFunction) {
    Map<K, V> map = new LinkedHashMap<>();
    for (V v : values) {
      map.put(keyFunction.apply(v), v);
    }
    return map;
  }

  /** Indexes the values by the key the function gives; a later value with the same key wins. */
  public static <K, V> Map<K, V> newHashMap(Iterable<V> values, Function<? super V, K> keyFunction) {
    Map<K, V> map = new HashMap<>();
    for (V v : values) {
      map.put(keyFunction.apply(v), v);
    }
    return map;
  }

  /**
   * Combines two multimaps key by key over the union of their keys. A key missing from one side is
   * passed an empty collection for that side.
   */
  public static <K, A, B, R> Map<K, R> merge(Map<K, Collection<A>> left, Map<K, Collection<B>> right,
      Iterables2.Function3<? super K, ? super Collection<A>, ? super Collection<B>, ? extends R> combinator) {
    Set<K> keys = new LinkedHashSet<>(left.keySet());
    keys.addAll(right.keySet());
    Map<K, R> result = new LinkedHashMap<>();
    for (K k : keys) {
      Collection<A> a = left.containsKey(k) ? left.get(k) : Collections.<A>emptyList();
      Collection<B> b = right.containsKey(k) ? right.get(k) : Collections.<B>emptyList();
      result.put(k, combinator.apply(k, a, b));
    }
    return result;
  }
}
