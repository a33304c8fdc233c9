/*
 * RoleMap holds an ordered set of entries, each tying one Role to a set of users and groups, and
 * the constructor throws if two entries share a role. Lookups by role go through a linear scan of
 * that set, while the role-free getters flatten every entry into one insertion-ordered set. The
 * nested Builder gathers users, groups and optional entry ids per role, and build hands the
 * combined entries to that validating constructor. Static helpers check permissions and merge two
 * maps through RoleMapEntry.mergeEntries. The transient isPublic flag travels through the builder,
 * sortUsersByUsername and getRoleMapWithoutRole, but not through applyRoleMap.
 */
package com.torneno.security.acl;

import com.appian.core.collections.Iterables2;
import com.appian.core.collections.Maps2;
import com.torneno.common.collect.ObjectArrays2;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.UserOrGroup;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefImpl;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.annotations.GwtCompatible;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Equivalence;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * RoleMap associates a Roles to a UserRefs and GroupRefs
 */
@XmlRootElement(namespace = "http://types.example/ae/types/2009", name = "roleMap")
@XmlType(namespace = "http://types.example/ae/types/2009", name = RoleMap.LOCAL_PART, propOrder = { "entries" })
@XmlAccessorType(XmlAccessType.FIELD)
@GwtCompatible
public class RoleMap implements ProvidesRoleMapEntries
{
  public static final String LOCAL_PART = "RoleMap";
  // The qualified XML name pairs the same namespace URI as the annotations with LOCAL_PART, so it
  // matches the declared @XmlType name.
  public static final QName QNAME = new QName("http://types.example/ae/types/2009", LOCAL_PART);

  // Insertion order is kept, so every getter that walks this set returns entries and members in
  // the order they were added. The constructor, not the set, ensures there is at most one entry
  // per role.
  private final Set<RoleMapEntry> entries = Sets.newLinkedHashSet();

  // Under XmlAccessType.FIELD, JAXB binds only non-static, non-transient fields, so this flag
  // never appears in the XML and only entries is marshalled.
  private transient boolean isPublic = false;

  // Produces an empty map; the static hasPermission uses it when it is given a null map.
  private RoleMap()
  {
  }

  @VisibleForTesting
  RoleMap(Iterable<RoleMapEntry> entries)
  {
    this(entries, false);
  }

  @VisibleForTesting
  RoleMap(Iterable<RoleMapEntry> entries, boolean isPublic)
  {
    // The flag is set before the null check, so a null iterable still gives an empty map that
    // carries the requested isPublic value.
    this.isPublic = isPublic;
    if (entries != null)
    {
      // The map is keyed by role only to spot duplicates; for example, two entries both for role
      // admin make the second one throw, and the message names both entries.
      Map<Role, RoleMapEntry> forValidation = Maps.newLinkedHashMap();
      for (RoleMapEntry e : entries)
      {
        Role r = e.getRole();
        if (forValidation.containsKey(r))
        {
          throw new IllegalArgumentException("Multiple RoleMapEntry objects cannot be specified for the same Role. role=" + r + ", entry1=" + forValidation.get(r) + ", entry2=" + e);
        }
        else
        {
          forValidation.put(r, e);
          this.entries.add(e);
        }
      }
    }
  }

  /**
   * Returns a RoleMap equal to this, but which has users sorted by username.
   */
  @VisibleForTesting
  public RoleMap sortUsersByUsername()
  {
    List<RoleMapEntry> sortedEntries = new ArrayList<>();
    for (RoleMapEntry rmEntry : this.getEntries())
    {
      // A mutable copy is needed because the entry's own user set is not sorted in place.
      List<UserRef> sortedUsers = new ArrayList<>(rmEntry.getUsers());
      // Users are ordered by getUsername. Groups are passed through unsorted.
      sortedUsers.sort(Comparator.comparing(UserRef::getUsername, Comparator.nullsLast(Comparator.naturalOrder())));
      // Each entry is rebuilt with the three-argument constructor from the same role and groups,
      // so only the user order changes. For usernames "bo", null, "al" the result is "al", "bo",
      // null.
      RoleMapEntry sortedEntry = new RoleMapEntry(rmEntry.getRole(), sortedUsers, rmEntry.getGroups());
      sortedEntries.add(sortedEntry);
    }
    // The new map goes through the same duplicate-role validation as any other.
    return new RoleMap(sortedEntries, this.isPublic());
  }

  @Override
  public Map<Role, RoleMapEntry> getEntriesByRole()
  {
    // Entries are keyed by their role in iteration order, and the resulting map is immutable.
    return Maps2.immutableMapFromEntries(Maps2.newLinkedHashMap(entries, RoleMapEntry.asRole).entrySet());
  }

  @Transient
  public RoleMap getRoleMapWithoutRole(Role excludedRole) {
    RoleMapEntry excludedRoleMapEntry = getEntryForRole(excludedRole);
    // When the role has no entry, the same instance comes back rather than a copy.
    if (excludedRoleMapEntry == null) {
      return this;
    }

    // Collectors.toSet makes no promise about order, so the rebuilt map may list its remaining
    // roles in a different order. The builder keeps their entry ids and this map's isPublic value.
    Set<RoleMapEntry> roleMapEntries = entries.stream().filter(entry -> !entry.equals(excludedRoleMapEntry)).collect(Collectors.toSet());
    return RoleMap.builder().entries(roleMapEntries).setIsPublic(this.isPublic).build();
  }

  @Override
  public Set<RoleMapEntry> getEntries()
  {
    // Callers get an immutable snapshot, so they cannot add or remove entries behind the
    // constructor's duplicate check.
    return ImmutableSet.copyOf(entries);
  }

  @Override
  public boolean isEmpty()
  {
    // A map whose roles all have no members counts as empty, even though numRoles still reports
    // those roles.
    return entries.isEmpty() || Iterables.all(entries, RoleMapEntry.isEmpty);
  }

  public int numRoles()
  {
    // Counts entries, including entries that have no users or groups.
    return entries.size();
  }

  @Transient
  public Set<UserRef> getUsers()
  {
    // Users are flattened across all roles, so a user granted two roles appears once if the refs
    // are equal. The result is a fresh mutable set.
    Iterable<UserRef> users = Iterables2.selectMany(entries, RoleMapEntry.asUsers);
    return Sets.newLinkedHashSet(users);
  }

  @Transient
  public Set<UserRef> getUsers(Role r)
  {
    // A role with no entry gives an immutable empty set; otherwise the entry's own set is returned
    // as is.
    RoleMapEntry entry = getEntryForRole(r);
    if (entry == null)
    {
      return ImmutableSet.of();
    }
    return entry.getUsers();
  }

  @Transient
  public Set<Object> getUserIds()
  {
    Iterable<Object> ids = Iterables2.selectMany(entries, RoleMapEntry.asUserIds);
    return Sets.newLinkedHashSet(ids);
  }

  @Transient
  public Set<Object> getUserIds(Role r)
  {
    RoleMapEntry entry = getEntryForRole(r);
    if (entry == null)
    {
      return ImmutableSet.of();
    }
    return entry.getUserIds();
  }

  public Set<Object> getUserIds(Role... roles)
  {
    // The result is a union over the listed roles in a plain HashSet, so order is lost. Missing
    // roles are skipped, and calling it with no roles gives an empty set.
    Set<Object> userIdsInTargetRoles = Sets.newHashSet();
    for (Role r : roles)
    {
      RoleMapEntry entry = getEntryForRole(r);
      if (entry != null)
      {
        userIdsInTargetRoles.addAll(entry.getUserIds());
      }
    }
    return userIdsInTargetRoles;
  }

  @Transient
  public Set<String> getUserUuids()
  {
    Iterable<String> uuids = Iterables2.selectMany(entries, RoleMapEntry.asUserUuids);
    return Sets.newLinkedHashSet(uuids);
  }

  @Transient
  public Set<String> getUserUuids(Role r)
  {
    RoleMapEntry entry = getEntryForRole(r);
    if (entry == null)
    {
      return ImmutableSet.of();
    }
    return entry.getUserUuids();
  }

  @Transient
  public Set<GroupRef> getGroups()
  {
    Iterable<GroupRef> groups = Iterables2.selectMany(entries, RoleMapEntry.asGroups);
    return Sets.newLinkedHashSet(groups);
  }

  @Transient
  public Set<GroupRef> getGroups(Role r)
  {
    RoleMapEntry entry = getEntryForRole(r);
    if (entry == null)
    {
      return ImmutableSet.of();
    }
    return entry.getGroups();
  }

  @Transient
  public Set<Long> getGroupIds()
  {
    Iterable<Long> ids = Iterables2.selectMany(entries, RoleMapEntry.asGroupIds);
    return Sets.newLinkedHashSet(ids);
  }

  @Transient
  public Set<Long> getGroupIds(Role r)
  {
    RoleMapEntry entry = getEntryForRole(r);
    if (entry == null)
    {
      return ImmutableSet.of();
    }
    return entry.getGroupIds();
  }

  public Set<Long> getGroupIds(Role... roles)
  {
    // Same union rule as the varargs user-id lookup, applied to group ids.
    Set<Long> groupIdsInTargetRoles = Sets.newHashSet();
    for (Role r : roles)
    {
      RoleMapEntry entry = getEntryForRole(r);
      if (entry != null)
      {
        groupIdsInTargetRoles.addAll(entry.getGroupIds());
      }
    }
    return groupIdsInTargetRoles;
  }

  @Transient
  public Set<String> getGroupUuids()
  {
    Iterable<String> uuids = Iterables2.selectMany(entries, RoleMapEntry.asGroupUuids);
    return Sets.newLinkedHashSet(uuids);
  }

  @Transient
  public Set<String> getGroupUuids(Role r)
  {
    RoleMapEntry entry = getEntryForRole(r);
    if (entry == null)
    {
      return ImmutableSet.of();
    }
    return entry.getGroupUuids();
  }

  @Transient
  @JsonIgnore
  public boolean isPublic()
  {
    return this.isPublic;
  }

  public void setPublic(boolean secPublic)
  {
    this.isPublic = secPublic;
  }

  public boolean isInRole(Long userId, final Set<Long> memberGroupIds, Role targetRole)
  {
    // Grants membership through direct user id first; otherwise any overlap of group ids is
    // enough. For example, entry groups {5, 7} and member groups {7, 9} give true.
    RoleMapEntry entry = getEntryForRole(targetRole);
    if (entry == null)
    {
      return false;
    }
    if (entry.getUserIds().contains(userId))
    {
      return true;
    }
    return !Sets.intersection(entry.getGroupIds(), memberGroupIds).isEmpty();
  }

  public boolean isInRole(String userUuid, final Set<String> memberGroupUuids, Role targetRole)
  {
    // Same logic as the id-based check, using user and group UUIDs instead of ids.
    RoleMapEntry entry = getEntryForRole(targetRole);
    if (entry == null)
    {
      return false;
    }
    if (entry.getUserUuids().contains(userUuid))
    {
      return true;
    }
    return !Sets.intersection(entry.getGroupUuids(), memberGroupUuids).isEmpty();
  }

  private RoleMapEntry getEntryForRole(Role r)
  {
    // Linear scan that returns the first match, or null when no entry has the role. Because the
    // constructor allows at most one entry per role, the first match is the only match.
    return Iterables2.firstOrNull(Iterables.filter(entries, RoleMapEntry.matchesRole(r)));
  }

  public static Builder builder()
  {
    return new Builder();
  }

  public static Builder builder(RoleMap from)
  {
    return new Builder(from);
  }

  @Override
  public String toString()
  {
    return "RoleMap[" + entries + "]";
  }

  private static final Equivalence<RoleMap> equalDataCheckInstance = new Equivalence<RoleMap>()
  {
    @Override
    protected boolean doEquivalent(RoleMap lhs, RoleMap rhs)
    {
      // A size check is needed so that a right-hand map holding extra roles is not reported equal.
      // Given sizes that match and unique roles, comparing each left entry with the right entry
      // for the same role covers both sides.
      if (lhs.entries.size() != rhs.entries.size())
      {
        return false;
      }

      for (RoleMapEntry lrme : lhs.entries)
      {
        RoleMapEntry rrme = rhs.getEntryForRole(lrme.getRole());
        // rrme is null when the right map lacks the role; Guava's Equivalence.equivalent then
        // returns false for a non-null left entry without calling the entry comparison.
        if (!RoleMapEntry.equalDataCheck().equivalent(lrme, rrme))
        {
          return false;
        }
      }

      return true;
    }

    @Override
    protected int doHash(RoleMap t)
    {
      final int prime = 31;
      int result = 1;
      // The hash uses the entry-level data equivalence, so it follows the same notion of equality
      // as doEquivalent.
      result = prime * result + Iterables2.hash(t.entries, RoleMapEntry.equalDataCheck());
      return result;
    }
  };

  public static Equivalence<RoleMap> equalDataCheck()
  {
    return equalDataCheckInstance;
  }

    /**
     * Checks whether the given identity has all the permissions of the specified roles
     * @param roles List of roles to make sure identity has permissions for
     */
  public boolean hasPermission(String userUuid, Set<String> userGroupUuids, Role... roles) {
    // Delegates to the static form, which also accepts a null map.
    return RoleMap.hasPermission(this, userUuid, userGroupUuids, roles);
  }
  public RoleMap applyRoleMap(RoleMap newRoleMap, RoleMapEntry.PermissionMergeStrategy strategy) {
    return RoleMap.applyRoleMap(this, newRoleMap, strategy);
  }

    /**
     * Checks whether the given user and groups have the permissions for the given roles on this role map
     */
  public static boolean hasPermission(RoleMap roleMap, String userUuid, Set<String> groupUuids, Role... roles) {
    // A null map is treated as empty, so the answer is then false.
    roleMap = MoreObjects.firstNonNull(roleMap, new RoleMap());
    final Predicate<RoleMapEntry> hasPermission = RoleMapEntry.hasPermission(userUuid, groupUuids);
    Predicate<RoleMapEntry> isDesiredRoleType = new Predicate<RoleMapEntry>() {
      @Override
      public boolean apply(RoleMapEntry r) {
        return ObjectArrays2.any(roles, Predicates.equalTo(r.getRole()));
      }
    };
    // Only entries whose role is among the requested roles are checked. Requested roles the map
    // lacks are ignored: with roles viewer and editor and a map holding only a viewer entry that
    // grants access, the result is true. With no matching entries at all, or no roles passed, the
    // result is false.
    List<RoleMapEntry> entries = ImmutableList.copyOf(Iterables.filter(roleMap.getEntries(), isDesiredRoleType));
    if (entries.isEmpty()) {
      return false;
    } else {
      // make sure that every single one is true
      return Iterables.all(entries, hasPermission);
    }
  }

  public static RoleMap applyRoleMap(RoleMap existingRoleMap, RoleMap newRoleMap, RoleMapEntry.PermissionMergeStrategy strategy) {
    // Null arguments become empty maps, so merging with null keeps the other side's entries as the
    // strategy decides. The result is built fresh, so its isPublic is the builder default of false
    // whatever the inputs held.
    existingRoleMap = MoreObjects.firstNonNull(existingRoleMap, builder().build());
    newRoleMap = MoreObjects.firstNonNull(newRoleMap, builder().build());
    Iterable<RoleMapEntry> entries = RoleMapEntry.mergeEntries(existingRoleMap.getEntries(), newRoleMap.getEntries(), strategy);
    return builder().entries(entries).build();
  }

  public Set<String> usersWithAnyOfRoles(Map<String, Set<Long>> usersWithGroups, Role... roles) {
    // The map's keys are user identifiers, matched by equals against the roles' user ids, which
    // are typed as Object. Its values are the group ids each user belongs to.
    Set<Object> userIdsInTargetRoles = getUserIds(roles);
    Set<Long> groupIdsInTargetRoles = getGroupIds(roles);

    Set<String> allowedUsers = Sets.newHashSetWithExpectedSize(usersWithGroups.size());
    for(final Map.Entry<String, Set<Long>> usersWithGroupsEntry: usersWithGroups.entrySet()) {
      String u = usersWithGroupsEntry.getKey();
      // For example, if the roles have groups {3} and the input is u1 with groups {3, 4} and u2
      // with no groups, only u1 is returned, unless u2 is itself listed as a user id of one of the
      // roles.
      if(userIdsInTargetRoles.contains(u) || !Sets.intersection(usersWithGroupsEntry.getValue(), groupIdsInTargetRoles).isEmpty()) {
        allowedUsers.add(u);
      }
    }

    return allowedUsers;
  }

  public Set<String> usersWithoutAnyOfRoles(Map<String, Set<Long>> usersWithGroups, Role... roles) {
    // The result is the complement, taken over the input map's keys only.
    Set<String> allowedUsers = usersWithAnyOfRoles(usersWithGroups, roles);
    Set<String> unallowedUsers = Sets.newHashSetWithExpectedSize(usersWithGroups.size());
    for(String user :usersWithGroups.keySet()) {
      if(!allowedUsers.contains(user)) {
        unallowedUsers.add(user);
      }
    }

    return unallowedUsers;
  }

  // Iterables.filter gives a lazy view, so the type test runs only while the result is iterated.
  // Values that are neither UserRef nor GroupRef fall out of both this split and the group split.
  private static Iterable<UserRef> getUsers(Iterable<UserOrGroup> people) {

    // filter out list of just user refs
    Iterable<UserOrGroup> filteredUsers = Iterables.filter(people, person -> person.getValue() instanceof UserRef);

    // type cast whatever is left to UserRef
    return Iterables2.select(filteredUsers, user -> (UserRef) user.getValue());
  }

  private static Iterable<GroupRef> getGroups(Iterable<UserOrGroup> people) {

    // filter out list of just group refs
    Iterable<UserOrGroup> filteredGroups = Iterables.filter(people, person -> person.getValue() instanceof GroupRef);

    // type cast whatever is left to GroupRef
    return Iterables2.select(filteredGroups, group -> (GroupRef) group.getValue());
  }

  // Gathers members per role in multimaps, which keep duplicates and order, so several calls for
  // one role append to the same list. Entries are created only in build.
  public static final class Builder
  {
    private final Multimap<Role, UserRef> users = ArrayListMultimap.create();
    private final Multimap<Role, GroupRef> groups = ArrayListMultimap.create();
    /**
     * Entry ids are kept apart from members so that build can attach each role's id to its rebuilt
     * entry.
     */
    private final Map<Role, Long> roleToRoleMapEntryId = Maps.newLinkedHashMap();
    private boolean isPublic = false;

    private Builder()
    {
    }

    private Builder(RoleMap from)
    {
      // Copies entries with their ids, along with the source's isPublic flag.
      from(from);
    }

    public Builder from(RoleMap from, boolean withEntryIds)
    {
      // A null source is ignored. Passing withEntryIds as false drops the ids, so the built
      // entries get a null id.
      if (null != from)
      {
        entries(from.getEntries(), withEntryIds);
        setIsPublic(from.isPublic());
      }
      return this;
    }

    public Builder from(RoleMap from)
    {
      return from(from, true);
    }

    public Builder setIsPublic(boolean flag)
    {
      this.isPublic = flag;
      return this;
    }

    public Builder users(Role r, UserRef... u)
    {
      // A null role throws NullPointerException, while a null member array or collection is
      // ignored.
      Preconditions.checkNotNull(r);
      if (u == null)
      {
        return this;
      }
      users(r, Arrays.asList(u));
      return this;
    }

    public Builder users(Role r, Iterable<? extends UserRef> u)
    {
      Preconditions.checkNotNull(r);
      if (u == null)
      {
        return this;
      }
      users.putAll(r, u);
      return this;
    }

    public Builder groups(Role r, GroupRef... g)
    {
      Preconditions.checkNotNull(r);
      if (g == null)
      {
        return this;
      }
      groups(r, Arrays.asList(g));
      return this;
    }

    public Builder groups(Role r, Iterable<? extends GroupRef> g)
    {
      Preconditions.checkNotNull(r);
      if (g == null)
      {
        return this;
      }
      groups.putAll(r, g);
      return this;
    }

    public Builder users(Role r, String... usernames)
    {
      Preconditions.checkNotNull(r);
      if (usernames == null)
      {
        return this;
      }
      users(r, Arrays.asList(usernames));
      return this;
    }

    public Builder users(Role r, Collection<String> usernames)
    {
      Preconditions.checkNotNull(r);
      if (usernames == null)
      {
        return this;
      }
      // Each username becomes a UserRefImpl with null as its second argument.
      Collection<UserRefImpl> userRefs = usernames.stream()
              .map(username -> new UserRefImpl(username, null))
              .collect(Collectors.toList());
      users.putAll(r, userRefs);
      return this;
    }

    public Builder groups(Role r, Long... groupIds)
    {
      Preconditions.checkNotNull(r);
      if (groupIds == null)
      {
        return this;
      }
      groups(r, Arrays.asList(groupIds));
      return this;
    }

    public Builder groups(Role r, Collection<Long> groupIds)
    {
      Preconditions.checkNotNull(r);
      if (groupIds == null)
      {
        return this;
      }

      // Each id becomes a GroupRefImpl with null as its second argument.
      List<GroupRefImpl> groupRefs = groupIds.stream()
              .map(groupId -> new GroupRefImpl(groupId, null))
              .collect(Collectors.toList());

      groups.putAll(r, groupRefs);
      return this;
    }

    public Builder usersAndGroups(Role r, Collection<UserOrGroup> people)
    {
      Preconditions.checkNotNull(r);
      if (people == null)
      {
        return this;
      }
      // The two calls split the mixed collection by the runtime type of each value.
      users.putAll(r, RoleMap.getUsers(people));
      groups.putAll(r, RoleMap.getGroups(people));
      return this;
    }

    public Builder entries(RoleMapEntry... entries)
    {
      if (entries == null)
      {
        return this;
      }
      entries(Arrays.asList(entries));
      return this;
    }

    /**
     * Unlike the constructor, this merges several entries for the same role instead of throwing.
     * It throws only when they carry different non-null ids: ids 4 and 4 merge, while 4 and 6
     * throw. Null elements are skipped.
     */
    public Builder entries(Iterable<RoleMapEntry> entries, boolean withEntryIds)
    {
      if (entries == null)
      {
        return this;
      }

      for (RoleMapEntry rme : entries)
      {
        if (rme == null)
        {
          continue;
        }

        Long id = rme.getId();
        Role r = rme.getRole();

        if (withEntryIds && null != id)
        {
          Long existingId = roleToRoleMapEntryId.get(r);
          if (null != existingId && !existingId.equals(id))
          {
            throw new IllegalArgumentException("Two different RoleMapEntry ids cannot be specified for the same Role. role="
                + r + ", existingId=" + existingId + ", id=" + id);
          }
          else
          {
            roleToRoleMapEntryId.put(r, id);
          }
        }

        users(r, rme.getUsers());
        groups(r, rme.getGroups());
      }

      return this;
    }

    public Builder entries(Iterable<RoleMapEntry> entries)
    {
      return entries(entries, true);
    }

    public enum ValidationMode
    {
      skip, throwException
    }

    /**
     * Rebinds each entry's user and group ids to the refs in the binding maps and adds the rebuilt
     * entries through the id-keeping entries path. An id with no binding is dropped in skip mode
     * and throws in throwException mode.
     */
    public Builder entries(RoleMap rm, Map<Object, UserRef> userIdBindingMap, Map<Long, GroupRef> groupIdBindingMap,
        ValidationMode vm)
    {
      Set<RoleMapEntry> entries = Sets.newLinkedHashSet();
      for (RoleMapEntry rme : rm.getEntries())
      {
        Set<UserRef> userRefsInRole = Sets.newLinkedHashSet();
        for (Object id : rme.getUserIds())
        {
          UserRef ref = userIdBindingMap.get(id);
          validateAndAdd(userRefsInRole, ref, vm, id, "user");
        }

        Set<GroupRef> groupRefsInRole = Sets.newLinkedHashSet();
        for (Long id : rme.getGroupIds())
        {
          GroupRef ref = groupIdBindingMap.get(id);
          validateAndAdd(groupRefsInRole, ref, vm, id, "group");
        }

        entries.add(new RoleMapEntry(rme.getRole(), userRefsInRole, groupRefsInRole));
      }
      entries(entries);
      return this;
    }

    /**
     * Adds a resolved ref and returns it; for a missing ref, it returns null or throws, depending
     * on the mode.
     */
    private <T extends Ref<I, ?>, I> T validateAndAdd(Set<T> set, T ref, ValidationMode vm, I id, String idTypeName)
    {
      if (ref == null)
      {
        switch (vm)
        {
        case skip:
          return null;
        case throwException:
          throw new IllegalArgumentException("Role map has a " + idTypeName + " id=" + id
              + " that was not found in the bindings map.");
        default:
          throw new UnsupportedOperationException("Unknown " + ValidationMode.class.getName() + ": " + vm);
        }
      }
      else
      {
        set.add(ref);
        return ref;
      }
    }

    public RoleMap build()
    {
      // The constructor checks again that each role appears only once.
      return new RoleMap(asEntries(users, groups, roleToRoleMapEntryId), isPublic);
    }

    private static Iterable<RoleMapEntry> asEntries(Multimap<Role, UserRef> users, Multimap<Role, GroupRef> groups,
        final Map<Role, Long> roleMapEntryIds)
    {
      Iterables2.Function3<Role, Collection<UserRef>, Collection<GroupRef>, RoleMapEntry> combinator = new Iterables2.Function3<Role, Collection<UserRef>, Collection<GroupRef>, RoleMapEntry>()
      {
        @Override
        public RoleMapEntry apply(Role r, Collection<UserRef> u, Collection<GroupRef> g)
        {
          // The id is null for roles that had no id recorded, such as after from with withEntryIds
          // set to false.
          Long id = roleMapEntryIds.get(r);
          return new RoleMapEntry(id, r, u, g);
        }
      };

      // The role-keyed views of both multimaps are merged, and the combinator turns each role's
      // users and groups into a single entry carrying the recorded id.
      Map<Role, RoleMapEntry> combined = Maps2.merge(users.asMap(), groups.asMap(), combinator);
      return combined.values();
    }

    public Builder removeUser(Role role, String username) {
      Collection<UserRef> usersInRole = users.get(role);
      // Keeps every ref whose username differs from the given one; for example, users al, bo, al
      // with "al" removed leave bo. Collecting to a set also removes duplicate refs and does not
      // promise the original order.
      Collection<UserRef> filtered = usersInRole.stream()
          .filter(userRef -> userRef == null ? username != null : !userRef.getUsername().equals(username))
          .collect(Collectors.toSet());
      // The role's values are cleared and then refilled, because the multimap's live view cannot
      // simply be swapped for the filtered collection.
      users.removeAll(role);
      users.putAll(role, filtered);
      return this;
    }
  }
}
