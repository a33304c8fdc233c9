/*
 * Reads group-UUID-to-role-name rows from a CSV resource once, in the static initializer, into an
 * immutable map of Role objects keyed by group UUID; a read failure makes class initialization
 * fail.
 */
package com.torneno.security.persistence.csv;

import com.torneno.security.authz.Role;
import com.torneno.security.persistence.RoleDao;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoleDaoCsvImpl implements RoleDao {

  private static final Map<String, Role> cachedRoles;

  static {
    String resourcePath = "appian/security/authz/groupUuid-to-roleName.csv";
    try {
      Map<String, Role> m = new HashMap<>();
      List<String[]> csvValues = CsvReader.readCsv(resourcePath);

      for (String[] csv : csvValues) {
        String groupUuid = csv[0];
        String roleName = csv[1];

        // A repeated group UUID keeps only the role from its last row.
        m.put(groupUuid, new Role(roleName, groupUuid));
      }

      cachedRoles = ImmutableMap.copyOf(m);
    } catch (Exception e) {
      throw new IllegalStateException("Could not get the list of authorization roles from: " + resourcePath, e);
    }
  }

  @Override
  public Set<Role> getRolesForGroupUuids(Collection<String> groupUuids) {
    Set<Role> roles = new LinkedHashSet<>();
    // Scans every cached entry and tests membership in groupUuids, so cost depends on that
    // collection's contains; UUIDs without a row are ignored.
    cachedRoles.entrySet().forEach(entry -> {
      if (groupUuids.contains(entry.getKey())) {
        roles.add(entry.getValue());
      }
    });

    return roles;
  }

  @Override
  public List<Role> getAll() {
    return new ArrayList<>(cachedRoles.values());
  }

}
