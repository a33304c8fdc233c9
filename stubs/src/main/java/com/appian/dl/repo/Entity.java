// Stand-in for the platform data layer (a host, not rebuilt).
package com.appian.dl.repo;

/** A stored kind of row: its type and how it is persisted. */
public interface Entity<T> {

  T getType();

  PersistenceMetadata getPersistenceMetadata();
}
