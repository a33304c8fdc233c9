/*
 * Declares group lookups keyed by uuid, with ensureGroupsExist in two overloads (varargs or a set)
 * and a mapping from numeric ids back to uuids.
 */
package com.torneno.security.user.service;

import com.torneno.type.refs.GroupRef;

import java.util.Map;
import java.util.Set;

/**
 * The group rows of the database, keyed by uuid.
 */
public interface GroupService {
    Map<String, GroupRef> ensureGroupsExist(String... groupUuids);

    Map<String, GroupRef> ensureGroupsExist(Set<String> groupUuids);

    Set<GroupRef> getGroupRefs(Set<String> groupUuids);

    Map<Long, String> getUuidsFromIds(Set<Long> ids);

    void deleteAllNonSystem();
}
