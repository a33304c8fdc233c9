/*
 * Maps a row of sec_record_follower, which records that a user follows a record. The row is keyed
 * by a composite of record id, follower id and record type id, and the record's uuid is stored
 * beside the key. The follower User is loaded eagerly through the same follower_id column. The
 * constructor turns the ref ids into Long values, and getRecordReferenceRef rebuilds a light ref
 * from the stored columns using the two private ref classes.
 */
package com.torneno.security.user;

import com.torneno.record.domain.RecordType;
import com.torneno.type.refs.RecordReferenceRef;
import com.torneno.type.refs.RecordTypeRef;
import com.torneno.type.refs.UserRef;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * "follower follows a record": keyed by record id, follower id and record type id.
 */
@Entity
@Table(name = "sec_record_follower")
public class RecordFollowerCfg implements Serializable {
  private static final long serialVersionUID = 1L;

  @EmbeddedId
  private Id id;

  @Column(name = "record_uuid")
  private String recordUuid;

  /**
   * follower_id is also mapped as part of the embedded key, so this side is read-only. Without
   * insertable and updatable set to false, JPA would see the column mapped twice for writing.
   */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "follower_id", insertable = false, updatable = false)
  private User follower;

  public RecordFollowerCfg() {
  }

  /**
   * The row's type is the record ref's type (the RecordType is built from that same ref).
   */
  public RecordFollowerCfg(RecordType recordType, RecordReferenceRef record, User follower) {
    // The record type id is read from the record ref's own type ref. Ids typed Object go through
    // toLong, so an id given as 7 or as "7" both become 7L.
    this.id = new Id(toLong(record.getId()), follower.getId(), toLong(record.getRecordTypeRef().getId()));
    this.recordUuid = record.getUuid();
    this.follower = follower;
  }

  /**
   * A Number is narrowed with longValue, so 3.9 becomes 3. Any other object is parsed from its
   * text, and non-numeric text throws NumberFormatException. A null stays null, but all three key
   * columns are declared non-null.
   */
  private static Long toLong(Object id) {
    if (id == null) {
      return null;
    }
    return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
  }

  public Id getId() {
    return id;
  }

  public RecordReferenceRef getRecordReferenceRef() {
    // The rebuilt type ref carries only the id, and its uuid is always null.
    return new RecordRef(id.getRecordId(), recordUuid, new TypeRef(id.getRecordTypeId()));
  }

  public UserRef getFollowerRef() {
    return follower;
  }

  /**
   * equals and hashCode use all three columns, as the persistence context needs to match composite
   * keys.
   */
  @Embeddable
  public static class Id implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "record_id", nullable = false)
    private Long recordId;

    @Column(name = "follower_id", nullable = false)
    private Long followerId;

    @Column(name = "record_type_id", nullable = false)
    private Long recordTypeId;

    public Id() {
    }

    public Id(Long recordId, Long followerId, Long recordTypeId) {
      this.recordId = recordId;
      this.followerId = followerId;
      this.recordTypeId = recordTypeId;
    }

    public Long getRecordId() {
      return recordId;
    }

    public Long getFollowerId() {
      return followerId;
    }

    public Long getRecordTypeId() {
      return recordTypeId;
    }

    @Override
    public boolean equals(Object o) {
      // The instanceof test also returns false for null.
      if (!(o instanceof Id)) {
        return false;
      }
      Id other = (Id) o;
      return Objects.equals(recordId, other.recordId) && Objects.equals(followerId, other.followerId)
          && Objects.equals(recordTypeId, other.recordTypeId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(recordId, followerId, recordTypeId);
    }
  }

  /**
   * Holds only the type id. Two instances are equal exactly when their ids are equal.
   */
  private static final class TypeRef implements RecordTypeRef, Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;

    TypeRef(Long id) {
      this.id = id;
    }

    @Override
    public Object getId() {
      return id;
    }

    @Override
    public String getUuid() {
      return null;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof TypeRef && Objects.equals(id, ((TypeRef) o).id);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(id);
    }

    @Override
    public String toString() {
      return "RecordTypeRef[" + id + "]";
    }
  }

  private static final class RecordRef implements RecordReferenceRef, Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String uuid;
    private final RecordTypeRef type;

    RecordRef(Long id, String uuid, RecordTypeRef type) {
      this.id = id;
      this.uuid = uuid;
      this.type = type;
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
    public RecordTypeRef getRecordTypeRef() {
      return type;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof RecordRef)) {
        return false;
      }
      RecordRef other = (RecordRef) o;
      // uuid is not compared, so refs with the same id and type are equal even when their uuids
      // differ. hashCode uses the same two fields to stay consistent.
      return Objects.equals(id, other.id) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id, type);
    }

    @Override
    public String toString() {
      return "RecordReferenceRef[" + id + ", type=" + type.getId() + "]";
    }
  }
}
