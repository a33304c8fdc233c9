/*
 * Holds what SystemSecuredValue and UserSecuredValue share: a database-assigned id, the attribute
 * a value belongs to and the stored text of up to 8000 characters. As a mapped superclass it has
 * no table; each subclass maps these fields into its own.
 */
package com.torneno.security.external;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * A stored, encrypted value of one attribute: what the system-wide and the per-user values share.
 */
@MappedSuperclass
public abstract class SecuredValue implements Serializable {
  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  /**
   * Required and loaded eagerly, so each value arrives with its attribute's key, name and masked
   * flag.
   */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "attribute_id", nullable = false)
  private SecuredAttribute attribute;

  @Column(name = "secured_value", length = 8000)
  private String value;

  public Long getId() {
    return id;
  }

  public SecuredAttribute getAttribute() {
    return attribute;
  }

  public void setAttribute(SecuredAttribute attribute) {
    this.attribute = attribute;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    // Prints the subclass name, id and attribute, but never the value.
    return getClass().getSimpleName() + "[id=" + id + ", attribute=" + attribute + "]";
  }
}
