/*
 * Maps one row of sec_external_system together with an ordered list of attributes and a set of
 * allowed plugin keys, both loaded eagerly by their own selects when the system is read. The
 * system owns its attributes: saving or deleting it cascades to them, and an attribute removed
 * from the list is deleted as an orphan. Each attribute's list position is stored in
 * attribute_idx, so the list order read back is the order it was saved in.
 * findSecuredAttributeByKey looks an attribute up by key in that list.
 */
package com.torneno.security.external;

import com.torneno.security.acl.Role;
import com.torneno.security.acl.Roles;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A system of the secure credentials store: its key and name, the ordered attributes whose values
 * are stored (per system or per user), and the plugins allowed to read them.
 */
@Entity
@Table(name = "sec_external_system")
public class ExternalSystem implements Serializable {
  private static final long serialVersionUID = 1L;

  /** The roles of the system's role map, from the strongest. */
  public static final LinkedHashSet<Role> ALL_ROLES = new LinkedHashSet<>(Arrays.asList(
      Roles.EXTERNAL_SYSTEM_ADMIN, Roles.EXTERNAL_SYSTEM_EDITOR, Roles.EXTERNAL_SYSTEM_AUDITOR,
      Roles.EXTERNAL_SYSTEM_VIEWER));

  /** The columns that hold no datatype value. */
  public static final ImmutableSet<String> NON_DATATYPE_COLUMNS = ImmutableSet.of("attributes", "allowedPlugins");

  /**
   * Assigned by the database identity column on insert, so it stays null on a new system until it
   * is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  /**
   * Unique when present but nullable, so a system may be stored without a uuid.
   */
  @Column(name = "uuid", unique = true)
  private String uuid;

  @Column(name = "name", nullable = false, unique = true)
  private String name;

  /**
   * Stored in the column system_key; required and unique like the name, so no two systems share
   * either value.
   */
  @Column(name = "system_key", nullable = false, unique = true)
  private String key;

  @Column(name = "description", length = 4000)
  private String description;

  @Column(name = "test_expression", length = 4000)
  private String testExpression;

  /**
   * Adding an attribute to this list inserts it with the next position at flush; removing one
   * deletes its row, since the system is the only owner.
   */
  @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
  @Fetch(FetchMode.SELECT)
  // Not null: a new attribute's insert carries the system id (SecuredAttribute reads it back).
  @JoinColumn(name = "external_system_id", nullable = false)
  @OrderColumn(name = "attribute_idx")
  private List<SecuredAttribute> attributes = new ArrayList<>();

  /**
   * One row per plugin key in its own table, keyed by the system id; a duplicate key added to the
   * set is ignored.
   */
  @ElementCollection(fetch = FetchType.EAGER)
  @Fetch(FetchMode.SELECT)
  @CollectionTable(name = "sec_external_system_plugin", joinColumns = @JoinColumn(name = "external_system_id"))
  @Column(name = "plugin_key")
  private Set<String> allowedPlugins = new LinkedHashSet<>();

  public ExternalSystem() {
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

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

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getTestExpression() {
    return testExpression;
  }

  public void setTestExpression(String testExpression) {
    this.testExpression = testExpression;
  }

  public List<SecuredAttribute> getAttributes() {
    return attributes;
  }

  public void setAttributes(List<SecuredAttribute> attributes) {
    this.attributes = attributes;
  }

  public Set<String> getAllowedPlugins() {
    return allowedPlugins;
  }

  public void setAllowedPlugins(Set<String> allowedPlugins) {
    this.allowedPlugins = allowedPlugins;
  }

  /**
   * The attribute with the key, or null.
   */
  public SecuredAttribute findSecuredAttributeByKey(String key) {
    // Linear scan in list order: the first attribute whose key equals the argument wins,
    // attributes with a null key are skipped, and a null argument matches nothing, so it returns
    // null.
    for (SecuredAttribute attribute : attributes) {
      if (attribute.getKey() != null && attribute.getKey().equals(key)) {
        return attribute;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    // Attributes and plugins print through their own toString; description and test expression are
    // left out.
    return "ExternalSystem[id=" + id + ", uuid=" + uuid + ", key=" + key + ", name=" + name
        + ", attributes=" + attributes + ", allowedPlugins=" + allowedPlugins + "]";
  }
}
