/*
 * Serves actions read-only from the CSV role-to-action data cached statically in
 * RoleActionMappingDaoCsvImpl. getAll builds a fresh Action for each distinct action name, and
 * lookup by name throws UnsupportedOperationException.
 */
package com.torneno.security.authz.persistence.csv;

import com.torneno.security.authz.Action;
import com.torneno.security.authz.persistence.ActionDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ActionDaoCsvImpl extends GenericDaoCsvImpl<Action, Long> implements ActionDao {

    @Override
    public Action getByName(String actionName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Action> getAll() {
        // The keys are the distinct action names. Reading this field first runs that class's
        // static CSV load if it has not run yet.
        Set<String> actionNames = RoleActionMappingDaoCsvImpl.cachedActionToRoles.keySet();
        List<Action> actions = new ArrayList<>(actionNames.size());
        for (String actionName : actionNames) {
            actions.add(new Action(actionName));
        }
        return actions;
    }

    public void flush() {}

    public void clear() {}

}
