package com.torneno.type.refs;

import java.io.Serializable;

/**
 * A reference to a group by its RDBMS id and uuid.
 */
public interface GroupRef extends Ref<Long, String>, Serializable {
}
