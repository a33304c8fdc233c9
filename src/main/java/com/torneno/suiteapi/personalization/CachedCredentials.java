package com.torneno.suiteapi.personalization;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * The groups a user belongs to, by id and by uuid, as read at one time.
 */
public class CachedCredentials implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Set<Long> memberGroups;
  private final Set<String> memberGroupUuids;

  public CachedCredentials(Set<Long> memberGroups, Set<String> memberGroupUuids) {
    this.memberGroups = Collections.unmodifiableSet(memberGroups);
    this.memberGroupUuids = Collections.unmodifiableSet(memberGroupUuids);
  }

  public Set<Long> getMemberGroups() {
    return memberGroups;
  }

  public Set<String> getMemberGroupUuids() {
    return memberGroupUuids;
  }
}
