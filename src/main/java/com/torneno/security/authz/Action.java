/*
 * Holds an action's name. getNames maps a list of actions to their names in the same order; a null
 * list throws NullPointerException at size().
 */
package com.torneno.security.authz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An action that authorization guards, named "fully.qualified.InterfaceName.methodName".
 */
public class Action {

  private final String name;

  public Action(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public static Collection<String> getNames(List<Action> actions) {
    List<String> names = new ArrayList<>(actions.size());
    for (Action action : actions) {
      names.add(action.getName());
    }
    return names;
  }
}
