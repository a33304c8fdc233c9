/*
 * Writes one audit line per verification code event to a dedicated log4j logger, and the nested
 * Layout declares the CSV columns for that log. logEvent turns the method and event enums into
 * their string values before passing everything to log.
 */
package com.torneno.security.auth.mfa;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public final class MfaVerificationCodeAuditLog {

  public static final String MFA_VERIFICATION_CODE_AUDIT_LOG_NAME = "com.appian.audit.multi_factor_authentication";
  private static final Logger LOG = Logger.getLogger(MFA_VERIFICATION_CODE_AUDIT_LOG_NAME);

  private MfaVerificationCodeAuditLog() {
  }

  @SuppressWarnings("deprecation")
  public static class Layout extends CsvLayout {

    /**
     * The six values that log emits fill the columns after Timestamp in this same order. A new
     * column therefore needs a matching position in the list built in log.
     */
    private static final List<String> COLUMN_NAMES = Arrays.asList(
      "Timestamp",
      "Username",
      "Sent To Location",
      "IP Address",
      "Method",
      "Event",
      "Code ID");

    public Layout() {
      super(COLUMN_NAMES, CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
    }
  }

  public static void logEvent(String username, String sentTo, String ipAddress, MfaMethod method, MfaAuditEvent event, String codeId) {
    log(username, sentTo, ipAddress, method.getValue(), event.getValue(), codeId);
  }

  private static void log(String username, String sentTo, String ipAddress, String method, String event, String codeId) {
    // Null arguments are not filtered and go into the list as they are.
    LOG.info(Arrays.asList(username, sentTo, ipAddress, method, event, codeId));
  }
}
