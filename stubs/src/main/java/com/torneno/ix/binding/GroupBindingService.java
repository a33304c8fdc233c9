// Stand-in for the platform's group binding (a host, not rebuilt).
package com.torneno.ix.binding;

import com.torneno.security.user.service.GroupService;
import com.torneno.type.refs.GroupRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Resolves group uuids to group ids through the group directory. */
public class GroupBindingService implements BindingService {

  private final GroupService groupService;

  public GroupBindingService(GroupService groupService) {
    this.groupService = groupService;
  }

  @Override
  public Map<String, Object[]> find(Map<String, Object[]> uuidsByType) {
    Map<String, Object[]> result = new LinkedHashMap<>();
    for (Map.Entry<String, Object[]> e : uuidsByType.entrySet()) {
      List<Object> ids = new ArrayList<>();
      for (Object uuid : e.getValue()) {
        Set<GroupRef> refs;
        try {
          refs = groupService.getGroupRefs(Collections.singleton(String.valueOf(uuid)));
        } catch (IllegalStateException unknownGroup) {
          continue;
        }
        for (GroupRef ref : refs) {
          ids.add(ref.getId());
        }
      }
      result.put(e.getKey(), ids.toArray());
    }
    return result;
  }
}
