/*
 * Looks up, creates and deletes group rows keyed by UUID, and begins, commits and rolls back its
 * own transactions on a data source manager. ensureGroupsExist requires that no transaction be
 * open when it is called. It creates each missing group in a separate transaction and tolerates a
 * constraint violation when another writer creates the same group. The other methods commit or
 * roll back only a transaction they started themselves. Group objects are returned as the GroupRef
 * values.
 */
package com.torneno.security.user.service;

import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.Group;
import com.torneno.security.user.persistence.GroupDao;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.type.refs.GroupRef;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.exception.ConstraintViolationException;

public class GroupServiceImpl implements GroupService {
    private final SecurityContextProvider scp;
    private final DataSourceManager dsm;

    /**
     * Uses the primary data source manager from the configured data settings.
     */
    public GroupServiceImpl(SecurityContextProvider scp) {
        this(scp, ConfigurationFactory.getConfiguration(DataConfiguration.class).getPrimaryDataSourceManager());
    }

    public GroupServiceImpl(SecurityContextProvider scp, DataSourceManager dsm) {
        this.scp = scp;
        this.dsm = dsm;
    }

    @Override
    public Map<String, GroupRef> ensureGroupsExist(String... groupUuids) {
        return ensureGroupsExist(Sets.newHashSet(Arrays.asList(groupUuids)));
    }

    @Override
    public Map<String, GroupRef> ensureGroupsExist(final Set<String> groupUuids) {
        // Empty input returns a new empty map with no database access.
        if (groupUuids.isEmpty()) {
            // there is no db activity for this case
            return Maps.newHashMap();
        }

        GroupDao groupDao = dsm.getDao(GroupDao.class, scp);

        boolean startedTx = dsm.beginTransaction();

        // Unlike the other methods, this one must start its own transaction: it throws
        // IllegalStateException if one is already open.
        if (!startedTx) {
            throw new IllegalStateException("Cannot ensure group existence, because a tx is already in progress.");
        }

        Map<String, Group> existingGroups;
        try {
            existingGroups = groupDao.getUuidToGroupMap(groupUuids);
            dsm.commitTransaction();
        } finally {
            dsm.rollbackTransaction();
        }

        Set<String> missingGroupUuids = new HashSet<>(groupUuids);
        // Example: a request for {a,b,c} with only a stored gives missing {b,c}.
        missingGroupUuids.removeAll(existingGroups.keySet());

        // If there's any missing groups, create them
        if (!missingGroupUuids.isEmpty()) {
            for (String uuid : missingGroupUuids) {
                dsm.beginTransaction();
                try {
                    // Each create commits separately, so one group's constraint failure does not
                    // undo the others.
                    groupDao.create(new Group(uuid));
                    dsm.commitTransaction();
                } catch (ConstraintViolationException e) {
                    // It's ok, group has been created by someone else.
                } finally {
                    dsm.rollbackTransaction();
                }
            }

            dsm.beginTransaction();
            Map<String, Group> createdGroups;
            try {
                // Re-reads the missing UUIDs to pick up groups created either here or by a
                // concurrent writer, and throws if any are still absent, naming them.
                createdGroups = groupDao.getUuidToGroupMap(missingGroupUuids);
                if (createdGroups.size() < missingGroupUuids.size()) {
                    missingGroupUuids.removeAll(createdGroups.keySet());
                    throw new IllegalStateException("Not all groups were created. requested=" + groupUuids + ", missing=" + missingGroupUuids);
                }
                dsm.commitTransaction();
            } finally {
                dsm.rollbackTransaction();
            }

            // After the merge, the result maps every requested UUID to its group.
            existingGroups.putAll(createdGroups);
        }

        // The raw-typed step lets a map of Group values be returned as a map of GroupRef without
        // copying. Group is also used as a GroupRef in getGroupRefs below.
        @SuppressWarnings("rawtypes")
        Map ret = existingGroups;
        @SuppressWarnings("unchecked")
        Map<String, GroupRef> ret2 = ret;
        return ret2;
    }

    @Override
    public Set<GroupRef> getGroupRefs(Set<String> groupUuids) {
        GroupDao groupDao = dsm.getDao(GroupDao.class, scp);

        // If a transaction is already open, this method neither commits nor rolls back, and the
        // caller's transaction decides the outcome.
        boolean startedTx = dsm.beginTransaction();

        Map<String, Long> uuidsToIds;
        try {
            uuidsToIds = groupDao.getIdsFromUuids(groupUuids);
            if (startedTx) {
                dsm.commitTransaction();
            }
        } finally {
            if (startedTx) {
                dsm.rollbackTransaction();
            }
        }

        Set<String> missingGroupUuids = Sets.newLinkedHashSet(groupUuids);
        missingGroupUuids.removeAll(uuidsToIds.keySet());
        // Any UUID without a stored id fails the whole call and lists the unknown UUIDs. Nothing
        // is created here.
        if (!missingGroupUuids.isEmpty()) {
            throw new IllegalStateException("Cannot find groups: " + missingGroupUuids);
        }

        Set<GroupRef> groupRefs = Sets.newLinkedHashSet();
        for (Map.Entry<String, Long> e : uuidsToIds.entrySet()) {
            groupRefs.add(new Group(e.getValue(), e.getKey()));
        }

        return groupRefs;
    }

    @Override
    public Map<Long, String> getUuidsFromIds(Set<Long> ids) {
        // Empty input returns early without opening a transaction.
        if (ids.isEmpty()) {
            return Maps.newHashMap();
        }

        GroupDao groupDao = dsm.getDao(GroupDao.class, scp);

        boolean startedTx = dsm.beginTransaction();

        try {
            Map<Long, String> idToUuid = groupDao.getUuidsFromIds(ids);

            if (startedTx) {
                dsm.commitTransaction();
            }

            return idToUuid;
        } finally {
            if (startedTx) {
                dsm.rollbackTransaction();
            }
        }
    }

    @Override
    public void deleteAllNonSystem() {
        GroupDao groupDao = dsm.getDao(GroupDao.class, scp);

        boolean startedTx = dsm.beginTransaction();

        try {
            groupDao.deleteAllNonSystem();

            if (startedTx) {
                dsm.commitTransaction();
            }
        } finally {
            if (startedTx) {
                dsm.rollbackTransaction();
            }
        }
    }
}
