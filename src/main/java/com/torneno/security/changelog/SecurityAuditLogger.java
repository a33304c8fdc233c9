package com.torneno.security.changelog;

import com.torneno.common.logging.CsvLayout;
import com.torneno.suiteapi.type.TypeService;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Writes one row of the security audit log per role map update: the object's type, id and name,
 * and its role map (roles with their groups and users) before and after.
 */
public class SecurityAuditLogger {
  static final String LOGGER_NAME = "com.appian.audit.security";
  private static final Logger SECURITY_AUDIT_LOG = Logger.getLogger(LOGGER_NAME);

  private final RoleMapStringFormatter roleMapStringFormatter;
  private final TypeService typeService;

  public SecurityAuditLogger(RoleMapStringFormatter roleMapStringFormatter, TypeService typeService) {
    this.roleMapStringFormatter = roleMapStringFormatter;
    this.typeService = typeService;
  }

  public void logUpdate(KRoleMapUpdateResult result) {
    SECURITY_AUDIT_LOG.info(Arrays.asList(result.getTypeName(typeService), result.getObjectId(), result.getObjectName(),
        result.getPreviousRoleMapString(roleMapStringFormatter), result.getNewRoleMapString(roleMapStringFormatter)));
  }

  /** The CSV layout of the security audit log (the timestamp first, then the logged columns). */
  public static class Layout extends CsvLayout {
    static final List<String> COLUMN_NAMES = ImmutableList.of(
        "Timestamp", "Object Type", "Object Id", "Object Name", "Previous Role Map", "New Role Map");

    public Layout() {
      setColumnNamesList(COLUMN_NAMES);
      setAddTimestamp(true);
    }
  }
}
