/*
 * Hibernate-backed role DAO that maps lookups by group UUID and by name onto generic property
 * queries from GenericDaoHbImpl.
 */
package com.torneno.security.authz.persistence.hb;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.authz.Role;
import com.torneno.security.authz.persistence.RoleDao;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RoleDaoHbImpl extends GenericDaoHbImpl<Role, Long> implements RoleDao {

    public RoleDaoHbImpl(DaoContext daoContext) {
        super(daoContext);
    }

    @Override
    public Set<Role> getRolesForGroupUuids(Collection<String> groupUuids) {
        // A single query matches roles whose groupUuid is in the given collection. The result is
        // put into a HashSet, so any order is lost.
        List<Role> roles = getListByProperty("groupUuid", groupUuids);
        return new HashSet<Role>(roles);
    }

    @Override
    public Role getByName(String roleName) {
        return getUniqueResultByProperty("name", roleName);
    }

    @Override
    public List<Role> getAll() {
        return super.getAll();
    }
}
