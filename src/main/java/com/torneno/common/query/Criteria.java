package com.torneno.common.query;

import java.util.function.Function;

/**
 * A filter on named fields: a field comparison or a logical combination of filters.
 */
public interface Criteria {
  /**
   * Whether a row passes, reading the row's fields by name.
   */
  boolean matches(Function<String, Object> fields);
}
