/*
 * Answers role and action lookups from Hibernate-mapped role-action mapping rows. Each query first
 * resolves the given name to its entity through the sibling DAO obtained with getDao. It then
 * lists the mappings that reference that entity, join-fetching the other side, and reduces them to
 * a set of names.
 */
package com.torneno.security.authz.persistence.hb;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.authz.Action;
import com.torneno.security.authz.Role;
import com.torneno.security.authz.RoleActionMapping;
import com.torneno.security.authz.persistence.ActionDao;
import com.torneno.security.authz.persistence.RoleActionMappingDao;
import com.torneno.security.authz.persistence.RoleDao;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.FetchMode;

public class RoleActionMappingDaoHbImpl extends GenericDaoHbImpl<RoleActionMapping, RoleActionMapping.Id> implements RoleActionMappingDao {

    public RoleActionMappingDaoHbImpl(DaoContext daoContext) {
        super(daoContext);
    }

    @Override
    public Set<String> getRolesForAction(String actionName) {
        ActionDao actionDao = getDao(ActionDao.class);
        Action action = actionDao.getByName(actionName);
        // Join-fetching the role loads each mapping's Role in the same query, so collecting the
        // names does not trigger one extra load per mapping.
        Map<String, FetchMode> fetchModes = Collections.singletonMap("role", FetchMode.JOIN);
        List<RoleActionMapping> mappings = getListByProperty("action", Collections.singleton(action), fetchModes);
        List<Role> roles = RoleActionMapping.getRoles(mappings);
        // The HashSet drops repeated names and keeps no order.
        return new HashSet<String>(Role.getNames(roles));
    }

    @Override
    public Set<String> getActionsForRole(String roleName) {
        RoleDao roleDao = getDao(RoleDao.class);
        Role role = roleDao.getByName(roleName);
        Map<String, FetchMode> fetchModes = Collections.singletonMap("action", FetchMode.JOIN);
        List<RoleActionMapping> mappings = getListByProperty("role", Collections.singleton(role), fetchModes);
        List<Action> actions = RoleActionMapping.getActions(mappings);
        return new HashSet<>(Action.getNames(actions));
    }
}
