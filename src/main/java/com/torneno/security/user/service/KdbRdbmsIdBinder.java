package com.torneno.security.user.service;

import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.UserRef;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps directory ("K") ids to RDBMS ids. The directory of this program is kept in the same
 * database, so a directory id is the RDBMS id: the maps pair each id with itself.
 */
public class KdbRdbmsIdBinder {
  private final SecurityContextProvider scp;

  public KdbRdbmsIdBinder(SecurityContextProvider scp) {
    this.scp = scp;
  }

  /** RDBMS user id to the user ref of the directory. */
  public Map<Object, UserRef> fromRdbmsUserRefIdToK(Set<UserRef> rdbmsRefs) {
    Map<Object, UserRef> result = new LinkedHashMap<>();
    for (UserRef ref : rdbmsRefs) {
      result.put(ref.getId(), ref);
    }
    return result;
  }

  /** Directory group id to a ref carrying the RDBMS id. */
  public Map<Long, GroupRef> fromKGroupRefToRdbms(Set<GroupRef> kRefs) {
    Map<Long, GroupRef> result = new LinkedHashMap<>();
    for (GroupRef ref : kRefs) {
      result.put(ref.getId(), new GroupRefImpl(ref.getId(), ref.getUuid()));
    }
    return result;
  }

  /** RDBMS group id to the group ref of the directory. */
  public Map<Long, GroupRef> fromRdbmsGroupIdToGroupRef(Set<Long> rdbmsIds) {
    Map<Long, GroupRef> result = new LinkedHashMap<>();
    for (Long id : rdbmsIds) {
      result.put(id, new GroupRefImpl(id));
    }
    return result;
  }
}
