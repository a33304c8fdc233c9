/*
 * Update result for entity RoleMaps that renders the previous and new maps through a supplied
 * formatter and compares results by RoleMap data equivalence plus superclass equality.
 */
package com.torneno.security.changelog;

import com.torneno.security.acl.RoleMap;

public class EntityRoleMapUpdateResult extends RoleMapUpdateResult<RoleMap> {

	@Override
	public String getPreviousRoleMapString(StringFormatter stringFormatter) {
		return stringFormatter.toLogString(previousRoleMap);
	}

	@Override
	public String getNewRoleMapString(StringFormatter stringFormatter) {
		return stringFormatter.toLogString(newRoleMap);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof EntityRoleMapUpdateResult)) {
			return false;
		}

		if (this == object) {
			return true;
		}

		EntityRoleMapUpdateResult other = (EntityRoleMapUpdateResult)object;

		// Both maps must be data-equivalent via RoleMap.equalDataCheck, not plain equals, and the
		// superclass fields must match.
		return RoleMap.equalDataCheck().equivalent(previousRoleMap, other.previousRoleMap) &&
				RoleMap.equalDataCheck().equivalent(newRoleMap, other.newRoleMap) &&
				super.equals(other);
	}
}
