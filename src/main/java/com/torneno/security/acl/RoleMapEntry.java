/*
 * Holds one role together with the user and group references that have it, and an optional stored
 * id. The reference collections are copied into immutable sets when the entry is built. The static
 * functions and predicates let callers pick out roles, members, ids or uuids from collections of
 * entries, filter by role, and test whether a user or their groups are granted. mergeEntries
 * rebuilds a role map from existing and incoming entries, keyed by role.
 */
package com.torneno.security.acl;

import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserRef;
import com.google.common.base.Equivalence;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The users and groups holding one role in a role map (with the stored entry's id, if any).
 */
@XmlJavaTypeAdapter(XmlRoleMapEntryAdapter.class)
public class RoleMapEntry implements Serializable {
  private static final long serialVersionUID = 1L;

  /** How the entries of a new role map combine with the existing ones. */
  public enum PermissionMergeStrategy {
    /** A role of the new map keeps its users and groups plus those it had. */
    MERGE,
    /** A role of the new map gets exactly the new map's users and groups. */
    REPLACE
  }

  /**
   * Null for an entry built with the three-argument constructor; equals compares it, while
   * EQUAL_DATA does not.
   */
  private final Long id;
  private final Role role;
  private final ImmutableSet<UserRef> users;
  private final ImmutableSet<GroupRef> groups;

  public RoleMapEntry(Long id, Role role, Collection<UserRef> users, Collection<GroupRef> groups) {
    this.id = id;
    this.role = role;
    // A null collection becomes an empty set, so getters never return null. copyOf drops
    // duplicates, keeping the first position of each, and Guava rejects null elements with a
    // NullPointerException.
    this.users = users == null ? ImmutableSet.<UserRef>of() : ImmutableSet.copyOf(users);
    this.groups = groups == null ? ImmutableSet.<GroupRef>of() : ImmutableSet.copyOf(groups);
  }

  public RoleMapEntry(Role role, Collection<UserRef> users, Collection<GroupRef> groups) {
    this(null, role, users, groups);
  }

  public Long getId() {
    return id;
  }

  public Role getRole() {
    return role;
  }

  public Set<UserRef> getUsers() {
    return users;
  }

  public Set<GroupRef> getGroups() {
    return groups;
  }

  public Set<Object> getUserIds() {
    // A fresh set on each call; users that share an id collapse into one element.
    Set<Object> ids = new LinkedHashSet<>();
    for (UserRef u : users) {
      ids.add(u.getId());
    }
    return ids;
  }

  public Set<String> getUserUuids() {
    Set<String> uuids = new LinkedHashSet<>();
    for (UserRef u : users) {
      uuids.add(u.getUuid());
    }
    return uuids;
  }

  public Set<Long> getGroupIds() {
    Set<Long> ids = new LinkedHashSet<>();
    for (GroupRef g : groups) {
      ids.add(g.getId());
    }
    return ids;
  }

  public Set<String> getGroupUuids() {
    Set<String> uuids = new LinkedHashSet<>();
    for (GroupRef g : groups) {
      uuids.add(g.getUuid());
    }
    return uuids;
  }

  public static final Function<RoleMapEntry, Role> asRole = new Function<RoleMapEntry, Role>() {
    @Override
    public Role apply(RoleMapEntry e) {
      return e.getRole();
    }
  };

  public static final Predicate<RoleMapEntry> isEmpty = new Predicate<RoleMapEntry>() {
    @Override
    public boolean apply(RoleMapEntry e) {
      // True only when the entry grants the role to nobody, neither directly nor through a group.
      return e.getUsers().isEmpty() && e.getGroups().isEmpty();
    }
  };

  public static final Function<RoleMapEntry, Iterable<UserRef>> asUsers = new Function<RoleMapEntry, Iterable<UserRef>>() {
    @Override
    public Iterable<UserRef> apply(RoleMapEntry e) {
      return e.getUsers();
    }
  };

  public static final Function<RoleMapEntry, Iterable<Object>> asUserIds = new Function<RoleMapEntry, Iterable<Object>>() {
    @Override
    public Iterable<Object> apply(RoleMapEntry e) {
      return e.getUserIds();
    }
  };

  public static final Function<RoleMapEntry, Iterable<String>> asUserUuids = new Function<RoleMapEntry, Iterable<String>>() {
    @Override
    public Iterable<String> apply(RoleMapEntry e) {
      return e.getUserUuids();
    }
  };

  public static final Function<RoleMapEntry, Iterable<GroupRef>> asGroups = new Function<RoleMapEntry, Iterable<GroupRef>>() {
    @Override
    public Iterable<GroupRef> apply(RoleMapEntry e) {
      return e.getGroups();
    }
  };

  public static final Function<RoleMapEntry, Iterable<Long>> asGroupIds = new Function<RoleMapEntry, Iterable<Long>>() {
    @Override
    public Iterable<Long> apply(RoleMapEntry e) {
      return e.getGroupIds();
    }
  };

  public static final Function<RoleMapEntry, Iterable<String>> asGroupUuids = new Function<RoleMapEntry, Iterable<String>>() {
    @Override
    public Iterable<String> apply(RoleMapEntry e) {
      return e.getGroupUuids();
    }
  };

  public static Predicate<RoleMapEntry> matchesRole(final Role role) {
    return new Predicate<RoleMapEntry>() {
      @Override
      public boolean apply(RoleMapEntry e) {
        return Objects.equals(role, e.getRole());
      }
    };
  }

  /**
   * The user is in the entry, or one of the groups is.
   */
  public static Predicate<RoleMapEntry> hasPermission(final String userUuid, final Set<String> groupUuids) {
    return new Predicate<RoleMapEntry>() {
      @Override
      public boolean apply(RoleMapEntry e) {
        // A null userUuid skips the direct check rather than matching a null uuid in the entry.
        if (userUuid != null && e.getUserUuids().contains(userUuid)) {
          return true;
        }
        // Matches if any one of the caller's group uuids is in the entry; a null set means no
        // group match.
        return groupUuids != null && !Collections.disjoint(e.getGroupUuids(), groupUuids);
      }
    };
  }

  /**
   * Same role, users and groups (the id is not compared).
   */
  public static Equivalence<RoleMapEntry> equalDataCheck() {
    return EQUAL_DATA;
  }

  private static final Equivalence<RoleMapEntry> EQUAL_DATA = new Equivalence<RoleMapEntry>() {
    @Override
    protected boolean doEquivalent(RoleMapEntry a, RoleMapEntry b) {
      // The users and groups are compared as sets, so their order does not matter.
      return Objects.equals(a.getRole(), b.getRole()) && a.getUsers().equals(b.getUsers())
          && a.getGroups().equals(b.getGroups());
    }

    @Override
    protected int doHash(RoleMapEntry e) {
      return Objects.hash(e.getRole(), e.getUsers(), e.getGroups());
    }
  };

  /**
   * The existing entries combined with the new ones, role by role: roles only in one set are kept
   * as they are; for a role in both, the strategy decides. The existing entry's id is kept.
   */
  public static Iterable<RoleMapEntry> mergeEntries(Set<RoleMapEntry> existing, Set<RoleMapEntry> added,
      PermissionMergeStrategy strategy) {
    // Keyed by role in insertion order, so the result lists the existing roles first, in their
    // order, and then the roles that appear only in the added entries.
    Map<Role, RoleMapEntry> byRole = new LinkedHashMap<>();
    for (RoleMapEntry e : existing) {
      // If two existing entries share a role, the later one wins but keeps the earlier one's
      // position.
      byRole.put(e.getRole(), e);
    }
    for (RoleMapEntry n : added) {
      // An added entry with a role seen earlier in the added set merges into that entry's result,
      // so later duplicates build on earlier ones.
      RoleMapEntry old = byRole.get(n.getRole());
      if (old == null) {
        // A role new to the map is taken as given, keeping the added entry's own id.
        byRole.put(n.getRole(), n);
      } else if (strategy == PermissionMergeStrategy.REPLACE) {
        // Keeps the old id so the stored entry is updated rather than replaced by a new one.
        byRole.put(n.getRole(), new RoleMapEntry(old.getId(), n.getRole(), n.getUsers(), n.getGroups()));
      } else {
        // Concatenation may repeat members; the constructor's set copy removes them. Example: old
        // users {a, b} and new users {b, c} give {a, b, c} here, but {b, c} under REPLACE.
        List<UserRef> users = new ArrayList<>(old.getUsers());
        users.addAll(n.getUsers());
        List<GroupRef> groups = new ArrayList<>(old.getGroups());
        groups.addAll(n.getGroups());
        byRole.put(n.getRole(), new RoleMapEntry(old.getId(), n.getRole(), users, groups));
      }
    }
    // Copied into a new list so the caller does not hold a view of the working map.
    return new ArrayList<>(byRole.values());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RoleMapEntry)) {
      return false;
    }
    RoleMapEntry other = (RoleMapEntry) o;
    // Two entries with the same data but different ids are not equal; use equalDataCheck to ignore
    // the id.
    return Objects.equals(id, other.id) && EQUAL_DATA.equivalent(this, other);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal entries hash alike.
    return Objects.hash(id, role, users, groups);
  }

  @Override
  public String toString() {
    return "RoleMapEntry[id=" + id + ", role=" + role + ", users=" + users + ", groups=" + groups + "]";
  }
}
