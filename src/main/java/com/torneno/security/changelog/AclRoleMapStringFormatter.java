/*
 * Formats a RoleMap as one log string: entries are sorted by role name, each is rendered as
 * name:{ids and usernames}, and all are joined with commas inside braces. The typeId overload
 * ignores the id and delegates to the one-argument form.
 */
package com.torneno.security.changelog;

import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.type.refs.UserRef;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AclRoleMapStringFormatter implements StringFormatter<RoleMap> {

	@Override
	public String toLogString(RoleMap roleMap, Long typeId) {
		return toLogString(roleMap);
	}

	@Override
	public String toLogString(RoleMap roleMap) {
		return "{" +
			roleMap.getEntries().stream()
				.sorted(Comparator.comparing(role -> role.getRole().getName()))
				.map(this::stringBuilderFromRoleMapEntry)
				.collect(Collectors.joining(",")) +
			"}";
	}

	@Override
	public boolean supports(Object roleMap) {
		return roleMap instanceof RoleMap;
	}

	/**
	 * Group ids come first, in no guaranteed order because they are collected into a set, then
	 * usernames sorted alphabetically, for example "editor:{12,alice,bob}".
	 */
	private StringBuilder stringBuilderFromRoleMapEntry(RoleMapEntry roleMapEntry) {
		StringBuilder roleStringBuilder = new StringBuilder(roleMapEntry.getRole().getName()).append(":{");
		Set<String> groupIds = roleMapEntry.getGroupIds().stream().map(id -> id.toString()).collect(Collectors.toSet());
		List<String> usernames = roleMapEntry.getUsers().stream().sorted((user1, user2) -> user1.getUsername().compareTo(user2.getUsername())).map(UserRef::getUsername)
				.collect(Collectors.toList());
		Joiner.on(",").appendTo(roleStringBuilder, ImmutableList.<String>builder().addAll(groupIds).addAll(usernames).build());
		roleStringBuilder.append("}");
		return roleStringBuilder;
	}
}
