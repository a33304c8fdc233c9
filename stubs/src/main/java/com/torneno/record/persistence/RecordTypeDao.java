// Stand-in for the platform's record type store (a host, not rebuilt).
package com.torneno.record.persistence;

public interface RecordTypeDao {

  /** How much of a record type to load. */
  enum View {
    /** The definition without its data. */
    Template
  }
}
