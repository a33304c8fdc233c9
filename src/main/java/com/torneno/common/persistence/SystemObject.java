package com.torneno.common.persistence;

/**
 * An entity that may be one of the rows the system itself needs; those survive
 * {@link GenericDao#deleteAllNonSystem()}.
 */
public interface SystemObject {
  boolean isSystem();
}
