/*
 * Lookup contract that returns every known authorization Action.
 */
package com.torneno.security.persistence;

import com.torneno.security.authz.Action;

import java.util.List;

public interface ActionDao {

  /**
   * Returns all actions.
   */
  List<Action> getAll();

}
