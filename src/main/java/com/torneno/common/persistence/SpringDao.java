package com.torneno.common.persistence;

/**
 * A GenericDao whose instances are Spring beans.
 */
public interface SpringDao<T, ID> extends GenericDao<T, ID> {
}
