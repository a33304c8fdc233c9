// Stand-in for the platform data layer (a host, not rebuilt).
package com.appian.dl.repo;

public interface PersistenceMetadata {

  String getIdPropertyName();

  /** How long a row is kept after its last write, in milliseconds; 0 keeps it forever. */
  long getTtlMsBeforeDeletion();
}
