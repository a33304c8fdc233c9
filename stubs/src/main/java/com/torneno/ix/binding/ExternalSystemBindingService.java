// Stand-in for the platform's external system binding (a host, not rebuilt).
package com.torneno.ix.binding;

import com.torneno.security.external.service.ExternalSystemService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Resolves external system uuids to their ids. */
public class ExternalSystemBindingService implements BindingService {

  private final ExternalSystemService externalSystemService;

  public ExternalSystemBindingService(ExternalSystemService externalSystemService) {
    this.externalSystemService = externalSystemService;
  }

  @Override
  public Map<String, Object[]> find(Map<String, Object[]> uuidsByType) {
    Map<String, Object[]> result = new LinkedHashMap<>();
    for (Map.Entry<String, Object[]> e : uuidsByType.entrySet()) {
      String[] uuids = new String[e.getValue().length];
      for (int i = 0; i < uuids.length; i++) {
        uuids[i] = String.valueOf(e.getValue()[i]);
      }
      Map<String, Long> found = externalSystemService.getIdsFromUuids(uuids);
      List<Object> ids = new ArrayList<>();
      for (String uuid : uuids) {
        if (found.containsKey(uuid)) {
          ids.add(found.get(uuid));
        }
      }
      result.put(e.getKey(), ids.toArray());
    }
    return result;
  }
}
