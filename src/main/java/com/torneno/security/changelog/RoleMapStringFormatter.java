/*
 * Renders role maps as compact, deterministic strings for audit logs. Both RoleMap kinds produce
 * the same shape: roles sorted by name, each written as name:{...}. Inside the braces come the
 * role's groups, sorted by id and resolved to names through GroupService, followed by its
 * usernames. Process model folder maps have INITIATOR and MANAGER removed before rendering. A
 * group that the service reports as invalid is written as Deleted Group <id> instead of failing
 * the whole string.
 */
package com.torneno.security.changelog;

import com.torneno.security.acl.RoleMapEntry;
import com.torneno.suiteapi.common.Role;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class RoleMapStringFormatter implements StringFormatter<RoleMap> {

    private final GroupService groupService;

    public RoleMapStringFormatter(GroupService groupService) {
        this.groupService = groupService;
    }

    /**
     * @return a copy of the passed-in roleMap with the INITIATOR and MANAGER roles removed
     */
    public static RoleMap buildFormattedPmFolderRoleMap(RoleMap roleMap) {
        // Merging into a fresh RoleMap leaves the caller's map untouched when roles are removed.
        RoleMap rm = new RoleMap();
        rm.mergeWith(roleMap);
        rm.remove("INITIATOR");
        rm.remove("MANAGER");
        return rm;
    }

    @Override
    public boolean supports(Object roleMap) {
        return roleMap instanceof RoleMap;
    }

    public String toLogString(RoleMap roleMap, Long typeId) {
        // Only this overload looks at the type id; the single-argument overloads never strip
        // roles.
        return toLogString(AppianTypeLong.PROCESS_MODEL_FOLDER.equals(typeId) ? buildFormattedPmFolderRoleMap(roleMap) : roleMap);
    }

    /* will log in the following format, roles sorted by name:
    {ROLE_A:{Group <id>: "<group name>",...,<username>,...},ROLE_B:{...}} */
    public String toLogString(RoleMap roleMap) {
        // Sorting by role name makes the output independent of the array order, so equal maps log
        // identically and old and new values can be compared.
        return "{" + Arrays.stream(roleMap.getRoles())
            .sorted((role1, role2) -> role1.getName().compareTo(role2.getName()))
            .map(this::stringBuilderFromRole)
            .collect(Collectors.joining(",")) + "}";
    }

    public String toLogString(com.torneno.security.acl.RoleMap roleMap) {
        return "{" + roleMap.getEntries().stream()
            .sorted((role1, role2) -> role1.getRole().getName().compareTo(role2.getRole().getName()))
            .map(this::stringBuilderFromRoleMapEntry)
            .collect(Collectors.joining(",")) + "}";
    }

    private StringBuilder stringBuilderFromRole(Role role) {
        StringBuilder roleStringBuilder = new StringBuilder(role.getName()).append(":{");
        Set<Long> groupIds = role.getGroupIds();
        List<String> groupNames = getGroupNames(groupIds);
        // Usernames keep the set's own iteration order here, whereas the ACL overload sorts them.
        Set<String> usernames = role.getUsernames();

        @SuppressWarnings("unchecked")
        Iterable<String> allParticipants = ImmutableList.<String>builder().addAll(groupNames).addAll(usernames).build();
        // Joiner writes the participants comma-separated, so a role with no participants renders
        // as ROLE:{}.
        Joiner.on(",").appendTo(roleStringBuilder, allParticipants);
        roleStringBuilder.append("}");
        return roleStringBuilder;
    }

    private StringBuilder stringBuilderFromRoleMapEntry(RoleMapEntry roleMapEntry) {
        StringBuilder roleStringBuilder = new StringBuilder(roleMapEntry.getRole().getName()).append(":{");
        Set<Long> groupIds = roleMapEntry.getGroupIds();
        List<String> groupNames = getGroupNames(groupIds);
        // Users are sorted by username so that the output for this map kind is stable.
        List<String> usernames = roleMapEntry.getUsers().stream()
            .sorted((user1, user2) -> user1.getUsername().compareTo(user2.getUsername()))
            .map(user -> user.getUsername()).collect(Collectors.toList());

        @SuppressWarnings("unchecked")
        Iterable<String> allParticipants = ImmutableList.<String>builder().addAll(groupNames).addAll(usernames).build();
        Joiner.on(",").appendTo(roleStringBuilder, allParticipants);
        roleStringBuilder.append("}");
        return roleStringBuilder;
    }

    private List<String> getGroupNames(Set<Long> groupIds) {
        // The ids are copied and sorted ascending so groups always appear in the same order. For
        // example, ids {7, 3} render Group 3 before Group 7.
        List<Long> sortedGroupIds = Lists.newArrayList(groupIds);
        Collections.sort(sortedGroupIds);
        List<String> groupNames = Lists.newArrayListWithCapacity(groupIds.size());
        for (Long id : sortedGroupIds) {
            String formattedGroupName;
            try {
                String groupName = groupService.getGroupName(id);
                formattedGroupName = formatExistingGroupName(id, groupName);
            } catch (InvalidGroupException e) {
                // Example: an id of 42 that the service does not know gives Deleted Group 42,
                // while an existing group named Sales with id 5 gives Group 5: "Sales".
                formattedGroupName = new StringBuilder("Deleted Group ").append(id).toString();
            }
            groupNames.add(formattedGroupName);
        }
        return groupNames;
    }

    protected static String formatExistingGroupName(Long id, String groupName) {
        return new StringBuilder("Group ").append(id).append(": \"").append(groupName).append("\"").toString();
    }
}
