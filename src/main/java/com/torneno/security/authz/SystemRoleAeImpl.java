package com.torneno.security.authz;

import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.security.user.persistence.GroupDao;
import com.torneno.suiteapi.personalization.DirectoryService;

import java.util.Map;

/**
 * The system roles whose group is looked up by id in the directory.
 */
public final class SystemRoleAeImpl {
  public static final SystemRoleAeImpl SERVICE_ACCOUNT = new SystemRoleAeImpl(SystemRole.SERVICE_ACCOUNT);
  public static final SystemRoleAeImpl OIDC_HTTP_CONNECTED_SYSTEM_USER =
      new SystemRoleAeImpl(SystemRole.OIDC_HTTP_CONNECTED_SYSTEM_USER);

  private final SystemRole role;

  private SystemRoleAeImpl(SystemRole role) {
    this.role = role;
  }

  public Long getGroupId() {
    return groupIdOf(role.getGroupUuid());
  }

  /** The id of the group with this uuid; IllegalStateException when the directory has none. */
  static Long groupIdOf(String groupUuid) {
    DataSourceManager dsm = DirectoryService.primaryDataSourceManager();
    boolean startedTx = dsm.beginTransaction();
    try {
      Map<String, Long> ids = dsm.getDao(GroupDao.class, null).getIdsFromUuids(groupUuid);
      if (startedTx) { dsm.commitTransaction(); }
      Long id = ids.get(groupUuid);
      if (id == null) {
        throw new IllegalStateException("No system group " + groupUuid);
      }
      return id;
    } finally {
      if (startedTx) { dsm.rollbackTransaction(); }
    }
  }
}
