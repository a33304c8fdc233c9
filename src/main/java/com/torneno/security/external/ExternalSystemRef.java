package com.torneno.security.external;

import com.torneno.type.refs.Ref;

/**
 * Reference to an external system by Long id, String uuid, or both.
 */
public interface ExternalSystemRef extends Ref<Long, String> {
}
