/*
 * Maps a row of sec_group with its member users, loaded eagerly. Two groups are equal by database
 * id when both have one, otherwise by uuid, while the hash always uses the uuid, so it does not
 * change when the id is assigned on insert. isSystem decides from the uuid alone.
 */
package com.torneno.security.user;

import com.torneno.common.persistence.SystemObject;
import com.torneno.security.authz.SystemRole;
import com.torneno.type.refs.GroupRef;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A group row of the directory, keyed by RDBMS id and uuid, with its member users.
 */
@Entity
@Table(name = "sec_group")
public class Group implements GroupRef, SystemObject {
  private static final long serialVersionUID = 1L;
  /** The uuids of the system groups start with this. */
  public static final String SYSTEM_GROUP_UUID_PREFIX = "SYSTEM_GROUP_";

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "uuid", nullable = false, unique = true)
  private String uuid;

  @Column(name = "name")
  private String name;

  /**
   * SUBSELECT: members of all groups read by one query are fetched by a single second query rather
   * than one per group.
   */
  @ManyToMany(fetch = FetchType.EAGER)
  @Fetch(FetchMode.SUBSELECT)
  @JoinTable(name = "sec_group_member",
      joinColumns = @JoinColumn(name = "group_id"),
      inverseJoinColumns = @JoinColumn(name = "user_id"))
  private Set<User> members = new LinkedHashSet<>();

  public Group() {
  }

  public Group(String uuid) {
    this.uuid = uuid;
  }

  public Group(Long id, String uuid) {
    this.id = id;
    this.uuid = uuid;
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Set<User> getMembers() {
    return members;
  }

  public void setMembers(Set<User> members) {
    this.members = members;
  }

  /**
   * A system group: one a SystemRole names, or any group whose uuid has the system prefix.
   */
  @Override
  public boolean isSystem() {
    // A group without a uuid is never a system group.
    if (uuid == null) {
      return false;
    }
    if (uuid.startsWith(SYSTEM_GROUP_UUID_PREFIX)) {
      return true;
    }
    // Reached only for uuids without the prefix; each SystemRole's group uuid is compared in turn.
    for (SystemRole role : SystemRole.values()) {
      if (uuid.equals(role.getGroupUuid())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Group)) {
      return false;
    }
    Group other = (Group) o;
    // Two groups with ids compare by id alone; if either lacks an id, the uuids decide, so an
    // unsaved group equals a saved one with the same uuid.
    if (getId() != null && other.getId() != null) {
      return getId().equals(other.getId());
    }
    return Objects.equals(getUuid(), other.getUuid());
  }

  @Override
  public int hashCode() {
    // Uuid only, so groups with the same uuid hash alike whatever their ids.
    return Objects.hashCode(getUuid());
  }

  @Override
  public String toString() {
    return "Group[id=" + id + ", uuid=" + uuid + ", name=" + name + "]";
  }
}
