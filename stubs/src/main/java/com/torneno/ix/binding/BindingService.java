// Stand-in for the platform's import/export binding service (a host, not rebuilt).
package com.torneno.ix.binding;

import java.util.Map;

/** Resolves object uuids to the objects' local ids. */
public interface BindingService {

  /**
   * @param uuidsByType uuids, by object type
   * @return the ids of the objects found, by object type, in the order of the uuids; a uuid that
   *     names no object is left out
   */
  Map<String, Object[]> find(Map<String, Object[]> uuidsByType);
}
