/*
 * Read-only view of a stored remember-me series, token and timestamps.
 */
package com.torneno.security.auth.rememberme;

import java.sql.Timestamp;

public interface IRememberMeToken {
  String getSeries();

  String getToken();

  Timestamp getCreatedTs();

  Timestamp getUpdatedTs();
}
