package com.torneno.security.user;

import com.torneno.type.refs.UserRef;

import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;

/**
 * A user row of the directory. The id is the RDBMS id; a user is also a ref to itself.
 */
@Entity
@Table(name = "sec_user")
public class User implements UserRef {
  private static final long serialVersionUID = 1L;

  /** Status of an active user; 0 means deactivated. */
  public static final int STATUS_ACTIVE = 1;
  public static final int STATUS_DEACTIVATED = 0;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "username", nullable = false, unique = true)
  private String username;

  @Column(name = "uuid", unique = true)
  private String uuid;

  @Column(name = "scs_key_salt")
  private String scsKeySalt;

  @Column(name = "first_name")
  private String firstName;

  @Column(name = "last_name")
  private String lastName;

  @Column(name = "email")
  private String email;

  @Column(name = "password_hash", length = 1024)
  private String passwordHash;

  @Column(name = "status", nullable = false)
  private int status = STATUS_ACTIVE;

  public User() {
  }

  public User(String username) {
    this.username = username;
  }

  /**
   * A user standing for the ref: the RDBMS id when the ref has a numeric one, and its username and
   * uuid. A null ref gives an empty user.
   */
  public User(UserRef ref) {
    if (ref == null) {
      return;
    }
    if (ref.getId() instanceof Long) {
      this.id = (Long) ref.getId();
    }
    this.username = ref.getUsername();
    this.uuid = ref.getUuid();
  }

  /** Every stored user gets a uuid. */
  @PrePersist
  void assignUuid() {
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
    }
  }

  @Override
  public Long getId() {
    return id;
  }

  /**
   * The id of a ref is typed Object; a user's is the Long RDBMS id.
   */
  public void setId(Object id) {
    this.id = (Long) id;
  }

  public Long getRdbmsId() {
    return id;
  }

  @Override
  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getScsKeySalt() {
    return scsKeySalt;
  }

  public void setScsKeySalt(String scsKeySalt) {
    this.scsKeySalt = scsKeySalt;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPasswordHash() {
    return passwordHash;
  }

  public void setPasswordHash(String passwordHash) {
    this.passwordHash = passwordHash;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  /** Same id when both have one, else same username. */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof User)) {
      return false;
    }
    User other = (User) o;
    if (getId() != null && other.getId() != null) {
      return getId().equals(other.getId());
    }
    return getId() == null && other.getId() == null && Objects.equals(getUsername(), other.getUsername());
  }

  @Override
  public int hashCode() {
    return getId() != null ? getId().hashCode() : Objects.hashCode(getUsername());
  }

  @Override
  public String toString() {
    return "User[id=" + id + ", username=" + username + ", uuid=" + uuid + "]";
  }
}
