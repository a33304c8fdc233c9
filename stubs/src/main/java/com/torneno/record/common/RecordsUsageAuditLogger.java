// Stand-in for the platform's records usage audit (a host, not rebuilt): writes one CSV line per
// follow or unfollow to the log4j logger "com.torneno.audit.records_usage".
package com.torneno.record.common;

import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.type.refs.RecordReferenceRef;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/** Each line holds: the user, the action, the record type's uuid and name, the record's id. */
public final class RecordsUsageAuditLogger {

  private static final Logger AUDIT = Logger.getLogger("com.torneno.audit.records_usage");

  private RecordsUsageAuditLogger() {
  }

  public static void logFollowRecord(RecordReferenceRef record, RecordTypeSummary recordType) {
    log("follow", record, recordType);
  }

  public static void logUnfollowRecord(RecordReferenceRef record, RecordTypeSummary recordType) {
    log("unfollow", record, recordType);
  }

  private static void log(String action, RecordReferenceRef record, RecordTypeSummary recordType) {
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    AUDIT.info(csv(auth == null ? null : auth.getName()) + "," + action + "," + csv(recordType.getUuid()) + ","
        + csv(recordType.getName()) + "," + csv(record.getId()));
  }

  private static String csv(Object value) {
    return StringEscapeUtils.escapeCsv(value == null ? "" : String.valueOf(value));
  }
}
