/*
 * Holds one login attempt's user name, outcome and authentication details, and flattens them into
 * an ordered row of values for CSV logging.
 */
package com.torneno.security.auth;

import com.torneno.common.logging.CsvLayout;

import java.sql.Timestamp;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Simple container class describing a login attempt, used in logging.
 *
 */
public class LoginAttemptMetadata implements CsvLayout.HasCsvFields {

  private final String username;
  private final LoginStatus loginStatus;
  private final AuthenticationDetails details;

  public LoginAttemptMetadata(String username, LoginStatus loginStatus, AuthenticationDetails details) {
    this.username = username;
    this.loginStatus = loginStatus;
    this.details = details;
  }

  public String getUsername() {
    return username;
  }

  public LoginStatus getLoginStatus() {
    return loginStatus;
  }

  public AuthenticationDetails getDetails() {
    return details;
  }

  @Override
  public String toString() {
    return "LoginAttemptMetadata[" +
        "username=" + username +
        ", loginStatus=" + loginStatus +
        ", details=" + details +
        ']';
  }

  @Override
  public List<Object> getCsvFields() {

    // Column order is fixed: timestamp, user name, status text, client IP, entry point text, user
    // agent; details and loginStatus must be non-null or this throws NullPointerException, while a
    // null entry point becomes a null column.
    List<Object> values = new ArrayList<Object>();

    values.add(formatTimestamp(details.getTimestamp()));
    values.add(username);
    values.add(loginStatus.getDisplayName());
    values.add(details.getClientIpAddress());
    values.add(details.getEntryPoint() == null ? null : details.getEntryPoint().getDisplayName());
    values.add(details.getClientUserAgent());

    return values;
  }

  protected String formatTimestamp(Timestamp ts) {
    if (null == ts) {
      return "";
    }
    return TIMESTAMP_FORMAT.format(ts);
  }

  /**
   * FastDateFormat instances are thread-safe, so one shared formatter serves all calls; output
   * uses the default time zone and a 24-hour clock with no zone shown.
   */
  protected static final Format TIMESTAMP_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

}
