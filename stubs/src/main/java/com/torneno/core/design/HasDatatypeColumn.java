// Stand-in for the platform's design-object column rules (a host, not rebuilt).
package com.torneno.core.design;

import com.torneno.common.query.Query;
import com.google.common.collect.ImmutableSet;

import java.util.List;

/**
 * A service whose objects have columns holding datatype (CDT) values, which may not be read as
 * plain columns. Every column not named by {@link #getNonDatatypeColumns()} is such a column.
 */
public interface HasDatatypeColumn {

  ImmutableSet<String> getNonDatatypeColumns();

  /** @throws IllegalArgumentException when a requested column holds datatype values */
  default void throwExceptionIfColumnsContainDT(List<String> columns) {
    if (columns == null) {
      return;
    }
    for (String column : columns) {
      if (!getNonDatatypeColumns().contains(column)) {
        throw new IllegalArgumentException("The column " + column + " holds datatype values and cannot be read");
      }
    }
  }

  /** @throws IllegalArgumentException when the query selects a column that holds datatype values */
  default void throwExceptionIfQueryRefDTColumns(Query query) {
    throwExceptionIfColumnsContainDT(query.getSelection());
  }
}
