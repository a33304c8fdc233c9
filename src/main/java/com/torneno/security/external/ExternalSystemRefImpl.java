/*
 * Immutable id/uuid reference to an external system, where either part may be null. The
 * single-argument constructors leave the other part null.
 */
package com.torneno.security.external;

import com.torneno.type.refs.Ref;

import java.util.Objects;

public class ExternalSystemRefImpl implements ExternalSystemRef {

  private final Long id;
  private final String uuid;

  public ExternalSystemRefImpl(String uuid) {
    this(null, uuid);
  }

  public ExternalSystemRefImpl(Long id) {
    this(id, null);
  }

  public ExternalSystemRefImpl(Long id, String uuid) {
    this.id = id;
    this.uuid = uuid;
  }

  @Override
  public String getUuid() {
    return this.uuid;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  /**
   * Builds a new reference and leaves this one unchanged.
   */
  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new ExternalSystemRefImpl(id, uuid);
  }

  @Override
  public String toString() {
    return "ExternalSystemRefImpl[id=" + id + ", uuid=" + uuid + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // An exact class match is required, so this equals returns false for an instance of any
    // subclass, even one with the same id and uuid.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExternalSystemRefImpl that = (ExternalSystemRefImpl) o;
    return Objects.equals(id, that.id) && Objects.equals(uuid, that.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, uuid);
  }
}
