/*
 * Value type that pairs a group's RDBMS id with its uuid. Fields are set only by the constructors
 * or by JAXB field access. The nested adapter writes any GroupRef through this class so that JAXB
 * can bind it.
 */
package com.torneno.type.refs;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A value reference to a group.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupRefImpl implements GroupRef {
  private static final long serialVersionUID = 1L;

  private Long id;
  private String uuid;

  /**
   * For JAXB, which then fills the fields directly.
   */
  public GroupRefImpl() {
  }

  public GroupRefImpl(Long id) {
    this(id, null);
  }

  public GroupRefImpl(Long id, String uuid) {
    this.id = id;
    this.uuid = uuid;
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (!(o instanceof GroupRefImpl)) { return false; }
    GroupRefImpl other = (GroupRefImpl) o;
    // Both fields must match, with null equal to null, so GroupRefImpl(5L) does not equal
    // GroupRefImpl(5L, "u"). Other GroupRef implementations never match.
    return Objects.equals(id, other.id) && Objects.equals(uuid, other.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, uuid);
  }

  @Override
  public String toString() {
    return "GroupRef[id=" + id + ", uuid=" + uuid + "]";
  }

  /** Writes any group ref to XML as this class, and reads it back as one. */
  public static class XmlAdapter extends javax.xml.bind.annotation.adapters.XmlAdapter<GroupRefImpl, GroupRef> {
    @Override
    public GroupRef unmarshal(GroupRefImpl ref) {
      // The object read is already a GroupRef and is returned as it is.
      return ref;
    }

    @Override
    public GroupRefImpl marshal(GroupRef ref) {
      // Copies id and uuid into a new instance, so any implementation can be written; null stays
      // null.
      return ref == null ? null : new GroupRefImpl(ref.getId(), ref.getUuid());
    }
  }
}
