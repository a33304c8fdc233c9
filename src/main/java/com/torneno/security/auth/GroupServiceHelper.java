package com.torneno.security.auth;

import com.torneno.ix.binding.BindingService;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.personalization.GroupService;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public class GroupServiceHelper {

    private final GroupService adminGroupService;
    private final BindingService adminGroupBindingService;

    public GroupServiceHelper(GroupService adminGroupService, BindingService adminGroupBindingService) {
        this.adminGroupService = adminGroupService;
        this.adminGroupBindingService = adminGroupBindingService;
    }

    /**
     *
     * @param username
     * @param groupUuid
     * @return true if the given user is a member of the given group; false if the group uuid cannot be resolved.
     * @throws InvalidGroupException
     * @throws InvalidUserException
     */
    public boolean isUserMemberOfAuthGroup(String username, String groupUuid, boolean checkLowercase) throws InvalidGroupException, InvalidUserException {
        // The lookup is keyed by object type. The result under the same "group" key holds the
        // matching numeric ids.
        Map<String, Object[]> objectUuidMap = Collections.singletonMap("group", new Object[] {groupUuid});

        Map<String, Object[]> stringMap = adminGroupBindingService.find(objectUuidMap);
        if(stringMap != null && stringMap.containsKey("group")) {
            Object[] groupIds = stringMap.get("group");
            // An unresolved uuid yields false instead of an exception.
            if (ArrayUtils.isEmpty(groupIds)) {
                return false;
            }
            // Only the first resolved id is used, and it is expected to be a Long.
            Long authGroupId = (Long) groupIds[0];
            return isUserMemberOfGroup(username, authGroupId, checkLowercase);

        }
        return false;
    }


    /** One answer per uuid, in order: false for a null or empty uuid, else isUserMemberOfAuthGroup. */
    public boolean[] isUserMemberOfAuthGroups(String username, String[] groupUuids, boolean checkLowercase) throws InvalidGroupException, InvalidUserException {
        boolean[] result = new boolean[groupUuids.length];
        for (int i = 0; i < groupUuids.length; i++) { result[i] = groupUuids[i] != null && !groupUuids[i].isEmpty() && isUserMemberOfAuthGroup(username, groupUuids[i], checkLowercase); }
        return result;
    }

    /**
     *
     * @param username
     * @param authGroupId
     * @return true if the given user is a member of the given group.
     * @throws InvalidGroupException
     */
    public boolean isUserMemberOfGroup(String username, Long authGroupId, boolean checkLowercase) throws InvalidGroupException {
        Set<String> usernamesToCheckForUser = getUsernamesToCheck(username, checkLowercase);
        return isUserMemberOfGroup(authGroupId, usernamesToCheckForUser);
    }

    /**
     * Tries to find a username amongst a list of username variations. Returns the membership result for the first
     * username that is a known user, or throws the exception that was thrown when the first variation was attempted.
     */
    private boolean isUserMemberOfGroup(Long authGroupId, Set<String> usernamesToCheck) throws InvalidGroupException {

        // The lowercase variant is tried first when requested. The error for the first variant is
        // the one reported if no variant is a known user.
        InvalidUserException firstException = null; // Track the first exception so that in case nothing else works we can throw it

        // Try each username variation in order
        for(String possibleUsername : usernamesToCheck ) {
            try {
                // Returns for the first variant that is a known user, even if it is not a member.
                // Later variants are not tried.
                return adminGroupService.isUserMember(possibleUsername, authGroupId);
            } catch (InvalidUserException e) {
                if(firstException==null)
                    firstException = e;
            }
        }

        // At this point we have exhausted all the variations in the list and we didn't find anyone... throw the first exception.
        throw firstException;
    }

    /**
     * @param username
     * @param checkLowercaseUsername if true, then the lowercase format of the username will be added to the usernames to check.
     *                               Otherwise only the original username will be added
     * @return a LinkedHashSet with the variations of the username to check: the lowercase one first if
     *         checkLowercaseUsername was true, then the original. If the original username is already all lowercase,
     *         then only one username will be returned.
     */
    public static Set<String> getUsernamesToCheck(String username, Boolean checkLowercaseUsername) {
        // For example, "JSmith" with lowercase checking gives ["jsmith", "JSmith"], and "jsmith"
        // gives ["jsmith"]. Without lowercase checking, only the name as given is checked.
        Set<String> usernamesToCheck = Sets.newLinkedHashSet(); // LinkedHashSet so we retain insertion order
        if (checkLowercaseUsername) {
            usernamesToCheck.add(username.toLowerCase());
        }
        usernamesToCheck.add(username); // adding the original username at the end will just be ignored by the set if it was the same as the lowercase one added above
        return usernamesToCheck;
    }
}
