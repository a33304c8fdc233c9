// Stand-in for the process engine's return-value mapping (a host, not rebuilt).
package com.torneno.kougar.mapper.returns;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Describes how the engine's raw return values become Java objects, and holds the listeners told
 * of role map updates (shared by every map).
 */
public class ReturnConversionMap {

  private static final Collection<RoleMapUpdatesListener> ROLE_MAP_UPDATES_LISTENERS = new CopyOnWriteArrayList<>();

  /** The shared, modifiable collection of role map update listeners. */
  public static Collection<RoleMapUpdatesListener> getRoleMapUpdatesListener() {
    return ROLE_MAP_UPDATES_LISTENERS;
  }

  /** Hands the engine's raw result of a role map update to each registered listener, in turn. */
  public void roleMapsUpdated(Object result) {
    for (RoleMapUpdatesListener listener : ROLE_MAP_UPDATES_LISTENERS) {
      listener.onRoleMapUpdate(result, this);
    }
  }
}
