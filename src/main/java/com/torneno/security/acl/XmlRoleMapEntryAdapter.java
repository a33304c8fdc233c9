/*
 * Converts between RoleMapEntry, which holds users and groups as separate sets, and a JAXB-bound
 * field-access type that stores them as one combined set of UserOrGroup wrappers. marshal builds
 * the combined set from the entry. unmarshal splits it back by the runtime type of each wrapped
 * value, keeping only UserRef and GroupRef instances.
 */
package com.torneno.security.acl;

import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserOrGroup;
import com.torneno.type.refs.UserRef;
import com.google.common.annotations.GwtCompatible;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.namespace.QName;

class XmlRoleMapEntryAdapter extends XmlAdapter<XmlRoleMapEntryAdapter.RoleMapEntryCdt,
        RoleMapEntry> {
  @Override
  public RoleMapEntry unmarshal(RoleMapEntryCdt v) throws Exception {
    // The people set is scanned twice, once for each type filter, and a wrapped value that is
    // neither a UserRef nor a GroupRef is dropped.
    return new RoleMapEntry(v.getId(), v.getRole(), v.getUsers(), v.getGroups());
  }

  @Override
  public RoleMapEntryCdt marshal(RoleMapEntry v) throws Exception {
    return new RoleMapEntryCdt(v);
  }

  /**
   * Clean Data Type for {@link RoleMapEntry}
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(namespace = "http://www.appian.com/ae/types/2009", name = "RolemapEntry")
  @GwtCompatible()
  static final class RoleMapEntryCdt {
    public static final String LOCAL_PART = "RolemapEntry";
    public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", LOCAL_PART);

    // KEEP ME FINAL.  Simple Data Types MUST ALWAYS BE COMPLETELY IMMUTABLE!
    private final Long id;
    private final Role role;
    private final Set<UserOrGroup> people;

    @SuppressWarnings("unused")
    public RoleMapEntryCdt(Long id, Role role, Set<UserOrGroup> people) {
      this.id = id;
      this.role = role;
      this.people = people;
    }

    /**
     * Required for JAXB
     */
    @SuppressWarnings("unused")
    protected RoleMapEntryCdt() {
      // JAXB sets the fields reflectively after this runs. Starting people as an empty set means
      // getUsers and getGroups return empty sets, rather than failing, when no people are read.
      this(null, null, Sets.<UserOrGroup>newLinkedHashSet());
    }

    public RoleMapEntryCdt(RoleMapEntry rme) {
      this(rme.getId(), rme.getRole(), asPeople(rme));
    }

    public Long getId() {
      return id;
    }

    public Role getRole() {
      return role;
    }

    public Set<UserOrGroup> getPeople() {
      return people;
    }

    /**
     * LinkedHashSet keeps the people set's iteration order; for a set built by asPeople, that is
     * whatever order Collectors.toSet produced.
     */
    public Set<UserRef> getUsers() {
      return people.stream()
        .map(UserOrGroup::getValue)
        .filter(UserRef.class::isInstance)
        .map(UserRef.class::cast)
        .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Set<GroupRef> getGroups() {
      return people.stream()
        .map(UserOrGroup::getValue)
        .filter(GroupRef.class::isInstance)
        .map(GroupRef.class::cast)
        .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static Set<UserOrGroup> asPeople(RoleMapEntry rme) {
      return asPeople(rme.getUsers(), rme.getGroups());
    }
    private static Set<UserOrGroup> asPeople(final Set<UserRef> users, final Set<GroupRef> groups) {
      // Users and groups are merged with Collectors.toSet, which promises neither an ordering nor
      // a set type, so the relative order of users and groups is not kept.
      return Streams.concat(users.stream().map(UserOrGroup::new),
          groups.stream().map(UserOrGroup::new))
        .collect(Collectors.toSet());
    }
  }
}
