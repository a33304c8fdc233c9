/*
 * Builds one Action per distinct action name in the CSV-backed role-to-action mapping, reusing
 * RoleActionMappingDaoCsvImpl's static cache, so the first call may trigger the CSV load.
 */
package com.torneno.security.persistence.csv;

import com.torneno.security.authz.Action;
import com.torneno.security.persistence.ActionDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ActionDaoCsvImpl implements ActionDao {

  @Override
  public List<Action> getAll() {
    Set<String> actionNames = RoleActionMappingDaoCsvImpl.getCachedActionToRoles().keySet();
    List<Action> actions = new ArrayList<>(actionNames.size());
    for (String actionName : actionNames) {
      actions.add(new Action(actionName));
    }
    return actions;
  }

}
