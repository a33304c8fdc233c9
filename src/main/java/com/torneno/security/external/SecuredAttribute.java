package com.torneno.security.external;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Generated;
import org.hibernate.annotations.GenerationTime;

/**
 * One credential field of an external system: its key (unique within the system), the name shown
 * in forms, and whether its value is masked when shown.
 */
@Entity
@Table(name = "sec_secured_attribute")
public class SecuredAttribute implements Serializable {
  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  @Column(name = "attribute_key", nullable = false)
  private String key;

  @Column(name = "name")
  private String name;

  @Column(name = "masked", nullable = false)
  private boolean masked;

  /** Written through the system's attribute list, in a new attribute's insert, and read back after it. */
  @Generated(GenerationTime.INSERT)
  @Column(name = "external_system_id", insertable = false, updatable = false)
  private Long externalSystemId;

  public SecuredAttribute() {
  }

  public SecuredAttribute(String key, String name, boolean masked) {
    this.key = key;
    this.name = name;
    this.masked = masked;
  }

  public Long getId() {
    return id;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isMasked() {
    return masked;
  }

  public void setMasked(boolean masked) {
    this.masked = masked;
  }

  public Long getExternalSystemId() {
    return externalSystemId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SecuredAttribute)) {
      return false;
    }
    SecuredAttribute other = (SecuredAttribute) o;
    return id != null && id.equals(other.getId());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "SecuredAttribute[id=" + id + ", key=" + key + ", name=" + name + ", masked=" + masked + "]";
  }
}
