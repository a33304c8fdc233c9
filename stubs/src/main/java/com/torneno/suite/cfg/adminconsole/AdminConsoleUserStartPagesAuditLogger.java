// Stand-in for the admin console's user start pages audit (a host, not rebuilt): writes one CSV
// line per start page to the log4j logger "com.torneno.audit.admin_console_user_start_pages".
package com.torneno.suite.cfg.adminconsole;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class AdminConsoleUserStartPagesAuditLogger {

  private static final Logger AUDIT = Logger.getLogger("com.torneno.audit.admin_console_user_start_pages");

  private final StartPagesLogger startPagesLogger = new StartPagesLogger();

  public StartPagesLogger userStartPagesLogger() {
    return startPagesLogger;
  }

  /** Logs one start page: its position, its URL and the groups it is for. */
  public static class StartPagesLogger {
    public void log(int index, String url, String groups) {
      AUDIT.info(index + "," + StringEscapeUtils.escapeCsv(url) + "," + StringEscapeUtils.escapeCsv(groups));
    }
  }
}
