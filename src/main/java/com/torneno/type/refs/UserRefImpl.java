/*
 * Value reference to a user whose id is either a numeric RDBMS id or a username string. Equality
 * and hash combine the id and uuid, so refs with the ids 5L and "5" are different.
 */
package com.torneno.type.refs;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A value reference to a user. An id that is a String is taken as the username.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserRefImpl implements UserRef {
  private static final long serialVersionUID = 1L;

  private Object id;
  private String uuid;

  public UserRefImpl() {
  }

  public UserRefImpl(Object id, String uuid) {
    this.id = id;
    this.uuid = uuid;
  }

  @Override
  public Object getId() {
    return id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public String getUsername() {
    // A Long id gives null here even though the ref does name a user.
    return id instanceof String ? (String) id : null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (!(o instanceof UserRefImpl)) { return false; }
    UserRefImpl other = (UserRefImpl) o;
    return Objects.equals(id, other.id) && Objects.equals(uuid, other.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, uuid);
  }

  @Override
  public String toString() {
    return "UserRef[id=" + id + ", uuid=" + uuid + "]";
  }
}
