package com.torneno.type.refs;

import java.io.Serializable;

/**
 * A reference to a user. The id is the RDBMS id (Long) or, for refs built from a name, the username.
 */
public interface UserRef extends Ref<Object, String>, Serializable {
  String getUsername();
}
