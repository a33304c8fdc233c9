/*
 * Immutable record of one decision, turned into a CSV row by getCsvFields. The public constructor
 * covers refusals and takes its details from the exception's log string. The package-private one
 * takes the outcome and details directly, and the logger uses it for allowed and error rows.
 */
package com.torneno.security.authz;

import com.torneno.common.logging.CsvLayout;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

/**
 * One authorization decision, written as a row of the authorization audit log: time, user, grantor,
 * action target, action name, outcome and details (the roles that allowed it, or why it was
 * refused).
 */
public class AuthorizationEventMetadata implements CsvLayout.HasCsvFields {

  /**
   * The outcome column always holds one of these three values.
   */
  public static final String ALLOWED = "Allowed";
  public static final String DENIED = "Denied";
  public static final String ERROR = "Error";

  private final Timestamp timestamp;
  private final String username;
  private final String grantorUsername;
  private final String actionTarget;
  private final String actionName;
  private final String outcome;
  private final String details;

  /** A refusal. */
  public AuthorizationEventMetadata(Timestamp timestamp, String username, String grantorUsername,
      String actionTarget, String actionName, AuthorizationException authorizationException) {
    // The outcome is fixed to DENIED; a null exception throws NullPointerException here.
    this(timestamp, username, grantorUsername, actionTarget, actionName, DENIED,
        authorizationException.toLogString());
  }

  AuthorizationEventMetadata(Timestamp timestamp, String username, String grantorUsername,
      String actionTarget, String actionName, String outcome, String details) {
    this.timestamp = timestamp;
    this.username = username;
    this.grantorUsername = grantorUsername;
    this.actionTarget = actionTarget;
    this.actionName = actionName;
    this.outcome = outcome;
    this.details = details;
  }

  public String getUsername() {
    return username;
  }

  public String getActionName() {
    return actionName;
  }

  public String getOutcome() {
    return outcome;
  }

  @Override
  public List<Object> getCsvFields() {
    // The order of this list is the column order of the audit row, so reordering it shifts every
    // column. Null fields, such as a missing grantor, are kept as null entries.
    return Arrays.asList(timestamp, username, grantorUsername, actionTarget, actionName, outcome, details);
  }

  @Override
  public String toString() {
    // Renders the same fields as a bracketed, comma-separated list.
    return getCsvFields().toString();
  }
}
