/*
 * Loads role-to-action pairs from a CSV resource once, in a static initializer, into two immutable
 * maps that index the same rows in opposite directions. Role and action queries are then answered
 * from these maps without touching the file again. In each row, the first column is a role name
 * and the second is an action name. Any failure while reading or building the maps becomes an
 * IllegalStateException, which makes class initialization fail.
 */
package com.torneno.security.authz.persistence.csv;

import com.torneno.security.authz.RoleActionMapping;
import com.torneno.security.authz.persistence.RoleActionMappingDao;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoleActionMappingDaoCsvImpl extends GenericDaoCsvImpl<RoleActionMapping, RoleActionMapping.Id>
        implements RoleActionMappingDao {

    @VisibleForTesting
    public static final String FILE_NAME = "roleName-to-actionName.csv";
    private static final String FILE_PATH = "resources/appian/security/authz/" + FILE_NAME;

    static final Map<String, Set<String>> cachedRoleToActions;
    /**
     * Package-visible so ActionDaoCsvImpl can list the action names from its keys.
     */
    static final Map<String, Set<String>> cachedActionToRoles;

    static {
        try {
            Map<String, Set<String>> roleToActions = new HashMap<>();
            Map<String, Set<String>> actionToRoles = new HashMap<>();

            List<String[]> csvValues = readCsv(FILE_PATH);
            for (String[] csv : csvValues) {
                // A row with fewer than two columns throws ArrayIndexOutOfBoundsException, which
                // the catch below turns into IllegalStateException.
                String roleName = csv[0];
                String actionName = csv[1];

                // Duplicate rows collapse because the values are sets. For example, rows (admin,
                // edit), (admin, edit) and (admin, view) give admin -> {edit, view} and edit ->
                // {admin}.
                Set<String> actionNames = roleToActions.get(roleName);
                if (actionNames == null) {
                    actionNames = new HashSet<>();
                    roleToActions.put(roleName, actionNames);
                }
                actionNames.add(actionName);

                Set<String> roleNames = actionToRoles.get(actionName);
                if (roleNames == null) {
                    roleNames = new HashSet<>();
                    actionToRoles.put(actionName, roleNames);
                }
                roleNames.add(roleName);
            }

            // The maps and sets are copied into Guava immutable collections, so callers receive
            // the cached sets directly but cannot change them.
            ImmutableMap.Builder<String, Set<String>> bRoleToActions = ImmutableMap.builder();
            for (Map.Entry<String, Set<String>> mapping : roleToActions.entrySet()) {
                bRoleToActions.put(mapping.getKey(), ImmutableSet.copyOf(mapping.getValue()));
            }
            cachedRoleToActions = bRoleToActions.build();

            ImmutableMap.Builder<String, Set<String>> bActionToRoles = ImmutableMap.builder();
            for (Map.Entry<String, Set<String>> mapping : actionToRoles.entrySet()) {
                bActionToRoles.put(mapping.getKey(), ImmutableSet.copyOf(mapping.getValue()));
            }
            cachedActionToRoles = bActionToRoles.build();

        } catch (Exception e) {
            throw new IllegalStateException("Could not get the list of authorization roles/actions.", e);
        }
    }

    @Override
    public Set<String> getRolesForAction(String actionName) {
        final Set<String> roleNames = cachedActionToRoles.get(actionName);
        // An unknown action name yields an empty set rather than null. The same holds for an
        // unknown role name below.
        return (roleNames == null) ? Collections.<String>emptySet() : roleNames;
    }

    @Override
    public Set<String> getActionsForRole(String roleName) {
        final Set<String> actionNames = cachedRoleToActions.get(roleName);
        return (actionNames == null) ? Collections.<String>emptySet() : actionNames;
    }

    public void flush() {}

    public void clear() {}
}
