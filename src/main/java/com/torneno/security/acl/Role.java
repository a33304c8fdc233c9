/*
 * Represents a persisted, XML-mapped role with a numeric id and a unique name, and turns role
 * names into Role instances through the lookup table in Roles. Unknown names throw
 * IllegalArgumentException instead of yielding null. The static helpers rank roles by their
 * position in a caller-supplied ordered set: calculateRole picks the first role a user holds, and
 * hasSufficientPrivileges compares two positions.
 */
package com.torneno.security.acl;

import com.torneno.suiteapi.type.Hidden;
import com.google.common.annotations.GwtCompatible;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

// @formatter:off
@XmlRootElement(namespace = "http://www.appian.com/ae/types/2009", name="role")
@XmlType(namespace = "http://www.appian.com/ae/types/2009", name="Role", propOrder={
  "id",
  "name"
})

@Hidden
@Entity
@Table(name = "rm_role")
@GwtCompatible
// @formatter:on
public class Role implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final String LOCAL_PART = "Role";
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", LOCAL_PART);

  // A missing entry in Roles.roleNameToRole becomes an IllegalArgumentException, so lookups
  // through this function never return null.
  private static final Function<String, Role> asRole = new Function<String, Role>() {
    @Override
    public Role apply(final String roleName) {
      final Role r = Roles.roleNameToRole.get(roleName);
      if (r != null) {
        return r;
      } else {
        throw new IllegalArgumentException("Role \"" + roleName + "\" not recognized.");
      }
    }
  };

  private Long id;

  private String name;

  public Role(long id, String name) {
    this();
    setId(id);
    setName(name);
  }

  // Leaves id and name null, skipping the null checks that the public constructor enforces through
  // the setters.
  @SuppressWarnings("unused")
  private Role() {
    // Do Nothing
  }

  @Id
  @XmlElement()
  public Long getId() {
    return id;
  }

  @SuppressWarnings("unused")
  private void setId(Long id) {
    this.id = Preconditions.checkNotNull(id);
  }

  @Column(length = 255, nullable = false, unique = true)
  @XmlElement()
  public String getName() {
    return name;
  }

  private void setName(String name) {
    this.name = Preconditions.checkNotNull(name);
  }

  public static final Function<Role, String> asRoleName = new Function<Role, String>() {
    @Override
    public String apply(final Role s) {
      return s.getName();
    };
  };

  public static Role getRoleByName(final String name) {
    return asRole.apply(name);
  }

  // Copies the lazy transform into a HashSet at once, so every name is resolved here and any
  // unknown name throws here; duplicate roles collapse.
  public static Set<Role> getRolesByNames(final Set<String> roleNames) {
    final Iterable<Role> roles = Iterables.transform(roleNames, asRole);
    return Sets.newHashSet(roles);
  }

  @Override
  public String toString() {
    return "Role[" + "id=" + id + ", " + "name=" + name + "]";
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    return result;
  }

  @Override
  public final boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof Role)) {
      return false;
    }
    final Role other = (Role) obj;
    if (id == null) {
      if (other.id != null) {
        return false;
      }
    } else if (!id.equals(other.id)) {
      return false;
    }
    if (name == null) {
      if (other.name != null) {
        return false;
      }
    } else if (!name.equals(other.name)) {
      return false;
    }
    return true;
  }

  // Walks ascendingRoles in its iteration order and returns the first role the user holds, or null
  // if none match; with ascending {A, B, C} and user names {C, B} the result is B.
  public static Role calculateRole(final Set<String> userRoleNames, final ImmutableSet<Role> ascendingRoles) {
    final Set<Role> userRoles = getRolesByNames(userRoleNames);
    for (final Role role : ascendingRoles) {
      if (userRoles.contains(role)) {
        return role;
      }
    }
    return null;
  }

  // A null user role name gives false, while an unknown name throws; with ascending {A, B, C} and
  // required B, a user with A passes (0 <= 1) and a user with C fails (2 > 1).
  public static boolean hasSufficientPrivileges(String userRoleName, Role requiredRole, ImmutableSet<Role> ascendingRoles) {
    if(userRoleName == null){
      return false;
    }
    Role userRole = Role.getRoleByName(userRoleName);

    List<Role> ascendingRolesList = new ArrayList<Role>(ascendingRoles);
    int idxOfUserRole = ascendingRolesList.indexOf(userRole);
    int idxOfRequiredRole = ascendingRolesList.indexOf(requiredRole);
    // indexOf returns -1 for a role not in the set, so a missing user role fails, and a missing
    // required role lets no user pass.
    return (idxOfUserRole >= 0 && idxOfUserRole <= idxOfRequiredRole);
  }
}
