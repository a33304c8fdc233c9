package com.torneno.rdbms.hb;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

/**
 * Helpers for IN constraints, which databases limit in length.
 */
public final class HibernateUtils {
  /**
   * Most values one IN list may hold.
   */
  public static final int MAX_IN_SIZE = 1000;

  private HibernateUtils() {
  }

  /**
   * The values in batches of at most MAX_IN_SIZE; no batch for an empty collection.
   */
  public static <T> Iterable<List<T>> splitForInConstraint(Collection<T> values) {
    if (values == null || values.isEmpty()) {
      return Collections.emptyList();
    }
    List<List<T>> batches = new ArrayList<>();
    for (List<T> batch : Iterables.partition(values, MAX_IN_SIZE)) {
      batches.add(new ArrayList<>(batch));
    }
    return batches;
  }

  /**
   * property IN values, split into ORed IN lists when long. An empty collection matches nothing
   * (an empty IN list is not valid SQL).
   */
  public static Criterion createInConstraint(String property, Collection<?> values) {
    if (values == null || values.isEmpty()) {
      return Restrictions.sqlRestriction("1=0");
    }
    if (values.size() <= MAX_IN_SIZE) {
      return Restrictions.in(property, values);
    }
    Disjunction or = Restrictions.disjunction();
    for (List<?> batch : splitForInConstraint(new ArrayList<Object>(values))) {
      or.add(Restrictions.in(property, batch));
    }
    return or;
  }
}
