/*
 * Implements group lookups by handing each call to the Hibernate generic DAO. The only added step
 * turns a list of groups into a map keyed by uuid.
 */
package com.torneno.security.user.persistence.hb;

import com.appian.core.collections.Maps2;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.user.Group;
import com.torneno.security.user.persistence.GroupDao;
import com.torneno.type.refs.GroupRefs;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupDaoHbImpl extends GenericDaoHbImpl<Group, Long> implements GroupDao {

  public GroupDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public Map<String, Long> getIdsFromUuids(String... groupUuids) {
    return super.getIdsFromUuids(groupUuids);
  }

  @Override
  public Map<String, Long> getIdsFromUuids(Collection<String> groupUuids) {
    return super.getIdsFromUuids(groupUuids);
  }

  @Override
  public Map<Long, String> getUuidsFromIds(Long... groupIds) {
    return super.getUuidsFromIds(groupIds);
  }

  @Override
  public Map<Long, String> getUuidsFromIds(Collection<Long> groupIds) {
    return super.getUuidsFromIds(groupIds);
  }

  @Override
  public Group getByUuid(String groupUuid) {
    return super.getByUuid(groupUuid);
  }

  @Override
  public Map<String, Group> getUuidToGroupMap(Set<String> groupUuids) {
    // Loads the groups matching the uuids and keys each by its uuid through GroupRefs.asUuid.
    // Uuids with no group get no entry, so the map may be smaller than the input set.
    List<Group> groups = super.getByUuid(groupUuids);
    return Maps2.newHashMap(groups, GroupRefs.asUuid);
  }

  @Override
  public Set<String> getInvalidUuids(Iterable<String> uuids) {
    return super.getInvalidUuids(uuids);
  }
}
