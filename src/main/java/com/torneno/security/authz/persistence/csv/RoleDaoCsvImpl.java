/*
 * Loads group-UUID-to-role-name pairs from a CSV resource once, in a static initializer, into an
 * immutable map of Role objects keyed by group UUID. Role queries are answered from that map. A
 * failed load becomes an IllegalStateException during class initialization.
 */
package com.torneno.security.authz.persistence.csv;

import com.torneno.security.authz.Role;
import com.torneno.security.authz.persistence.RoleDao;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoleDaoCsvImpl extends GenericDaoCsvImpl<Role, Long> implements RoleDao {

    private static final Map<String, Role> cachedRoles;

    static {
        final String resourcePath = "resources/appian/security/authz/groupUuid-to-roleName.csv";
        try {
            Map<String, Role> rolesByGroupUuid = new HashMap<>();

            List<String[]> csvValues = readCsv(resourcePath);
            for (String[] csv : csvValues) {
                String groupUuid = csv[0];
                String roleName = csv[1];
                // If a group UUID appears on more than one row, the last row wins.
                rolesByGroupUuid.put(groupUuid, new Role(roleName, groupUuid));
            }
            cachedRoles = ImmutableMap.copyOf(rolesByGroupUuid);
        } catch (Exception e) {
            throw new IllegalStateException("Could not get the list of authorization roles from: " + resourcePath, e);
        }
    }

    @Override
    public Set<Role> getRolesForGroupUuids(Collection<String> groupUuids) {
        // The LinkedHashSet keeps roles in the order of the given UUIDs. A repeated UUID adds its
        // Role only once, and UUIDs with no role are skipped, so an empty input gives an empty
        // set.
        Set<Role> roles = new LinkedHashSet<Role>();
        for (String uuid : groupUuids) {
            Role role = cachedRoles.get(uuid);
            if (role != null) {
                roles.add(role);
            }
        }
        return roles;
    }

    @Override
    public List<Role> getAll() {
        // Returns a new mutable list on each call, so callers may change it without affecting the
        // cache.
        return new ArrayList<Role>(cachedRoles.values());
    }

    @Override
    public Role getByName(String roleName) {
        throw new UnsupportedOperationException();
    }

    public void flush() {}

    public void clear() {}
}
