package com.torneno.security.user.service;

import com.torneno.type.refs.RecordReferenceRef;
import com.torneno.type.refs.UserRef;

import java.util.Set;

/**
 * Follow state is keyed by RecordReferenceRef. Overloads without a username act for the user in
 * the current security context. Overloads with a username act for that named user. The interface
 * declares no checked exceptions.
 */
public interface FollowingService {

    /**
     * Get the number of users following a particular object in Appian
     * @param dbId The dbid of the object
     */
    long getFollowersCount(RecordReferenceRef dbId);

    /**
     * Get the list of users following a particular object in Appian
     * @param dbId The dbid of the object
     */
    Set<UserRef> getFollowersList(RecordReferenceRef dbId);

    /**
     * Get a list of object DBIDs followed by this user
     * @param username The user name of the managed user
     */
    Set<RecordReferenceRef> getFollowingList(String username);

    /**
     * Returns whether the current user is following the object described by the given object DBID.
     * @param objectDbId The objectDBID.
     */
    boolean isFollowing(RecordReferenceRef objectDbId);

    /**
     * Follow an object
     *
     * @param username User name of managed user
     * @param objectDbId object DB ID
     */
    void follow(String username, RecordReferenceRef objectDbId);

    /**
     * Follow an object for the current user
     *
     * @param objectDbId The object DBID.
     */
    void follow(RecordReferenceRef objectDbId);

    /**
     * Unfollow an object
     * @param username User name of managed user
     * @param objectDbId Object DBID
     */
    void unfollow(String username, RecordReferenceRef objectDbId);

    /**
     * Unfollow an object for the current user.
     *
     * @param objectDbId The object DBID.
     */
    void unfollow(RecordReferenceRef objectDbId);
}
