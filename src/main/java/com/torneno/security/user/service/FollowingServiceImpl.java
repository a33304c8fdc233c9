package com.torneno.security.user.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.common.RecordsUsageAuditLogger;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.user.User;
import com.torneno.security.user.persistence.RecordFollowerCfgDao;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.tempo.rdbms.ProcessModelTypeWorkaround;
import com.torneno.type.refs.RecordReferenceRef;
import com.torneno.type.refs.UserRef;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import org.springframework.transaction.annotation.Transactional;

/**
 * Methods that take a record ref first load its record type as admin. They pass the ref through
 * ProcessModelTypeWorkaround and then hand the corrected ref to the dao.
 */
public class FollowingServiceImpl implements FollowingService {

    @Inject
    private UserService userService;

    @Inject
    private RecordTypeService recordTypeService;

    private final SecurityContextProvider scp;
    private final RecordFollowerCfgDao dao;

    /**
     * userService and recordTypeService are not set here; they are left to field injection.
     */
    public FollowingServiceImpl(RecordFollowerCfgDao dao, SecurityContextProvider scp) {
        this.dao = dao;
        this.scp = scp;
    }

    @VisibleForTesting
    public FollowingServiceImpl(RecordFollowerCfgDao dao, SecurityContextProvider scp, UserService userService, RecordTypeService recordTypeService) {
        this.scp = scp;
        this.dao = dao;
        this.userService = userService;
        this.recordTypeService = recordTypeService;
    }

    @Override
    @Transactional
    public long getFollowersCount(RecordReferenceRef rref) {
        try {
            RecordTypeSummary recordType = getRecordType(rref);
            rref = ProcessModelTypeWorkaround.correctRecordInstanceIdType(rref, recordType);
        } catch (AppianException ae) {
            // record type could not be found. We will still check if dao has followers using the record ref
        }
        return dao.getFollowersCount(rref);
    }

    @Override
    @Transactional
    public Set<UserRef> getFollowersList(RecordReferenceRef rref) {
        try {
            RecordTypeSummary recordType = getRecordType(rref);
            rref = ProcessModelTypeWorkaround.correctRecordInstanceIdType(rref, recordType);
        } catch (AppianException ae) {
            // record type could not be found. We will still check if dao has followers using the record ref
        }
        Set<UserRef> list = dao.getFollowersList(rref);
        // The dao's followers pass through the binder. The LinkedHashSet keeps the order of the
        // binder's returned values.
        KdbRdbmsIdBinder binder = new KdbRdbmsIdBinder(scp);
        return Sets.newLinkedHashSet(binder.fromRdbmsUserRefIdToK(list).values());
    }

    @Override
    @Transactional
    public Set<RecordReferenceRef> getFollowingList(String username) {
        // The username must resolve to a user after ensureUsersExist, because getUserRef is called
        // next.
        userService.ensureUsersExist(username);
        return dao.getFollowingList(new User(userService.getUserRef(username)));
    }

    @Override
    @Transactional
    public boolean isFollowing(RecordReferenceRef rref) {
        userService.ensureUsersExist(scp.get().getName());
        try {
            RecordTypeSummary recordType = getRecordType(rref);
            rref = ProcessModelTypeWorkaround.correctRecordInstanceIdType(rref, recordType);
        } catch (Exception e) {
            // record type could not be found. We will still check if dao is following using the record ref
        }

        return dao.isFollowing(new User(scp.get().getUserRef()), rref);
    }

    @Override
    @Transactional
    public void follow(String actorUsername, RecordReferenceRef rref) {
        userService.ensureUsersExist(actorUsername);
        // If the record type lookup fails, the dao call and the audit log are both skipped, so
        // nothing is followed. No exception from the lookup reaches the caller.
        RecordTypeSummary recordType;
        try {
            recordType = getRecordType(rref);
            rref = ProcessModelTypeWorkaround.correctRecordInstanceIdType(rref, recordType);
        } catch (Exception e) {
            // record type could not be found, so we bail out early
            return;
        }

        dao.follow(new User(userService.getUserRef(actorUsername)), rref);

        // The audit entry is written only after dao.follow has returned.
        RecordsUsageAuditLogger.logFollowRecord(rref, recordType);
    }

    @Override
    @Transactional
    public void follow(RecordReferenceRef rref) {
        follow(scp.get().getName(), rref);
    }

    @Override
    @Transactional
    public void unfollow(String actorUsername, RecordReferenceRef rref) {
        userService.ensureUsersExist(actorUsername);
        // recordType stays null if the lookup fails, and that null is what skips the audit log
        // below.
        RecordTypeSummary recordType = null;
        try {
            recordType = getRecordType(rref);
            rref = ProcessModelTypeWorkaround.correctRecordInstanceIdType(rref, recordType);
        } catch (Exception e) {
            // record type could not be found, but we want to attempt to unfollow it before we bail out
        }

        // The unfollow runs even when the lookup failed, using the ref as given.
        dao.unfollow(new User(userService.getUserRef(actorUsername)), rref);

        if (recordType != null) {
            RecordsUsageAuditLogger.logUnfollowRecord(rref, recordType);
        }
    }

    @Override
    @Transactional
    public void unfollow(RecordReferenceRef rref) {
        unfollow(scp.get().getName(), rref);
    }

    /**
     * The lookup runs as admin, so its result does not depend on the current user's rights to the
     * record type. The record type id must be a Long for the cast.
     */
    private RecordTypeSummary getRecordType(final RecordReferenceRef rref) throws AppianException {
        return SpringSecurityContextHelper.runAsAdminWithAppianException(new Callable<RecordTypeSummary>() {
            @Override
            public RecordTypeSummary call() throws ObjectNotFoundException, InsufficientPrivilegesException {
                return recordTypeService.get((Long) rref.getRecordTypeRef().getId(), RecordTypeDao.View.Template);
            }
        });
    }
}
