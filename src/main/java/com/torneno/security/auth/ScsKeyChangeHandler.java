package com.torneno.security.auth;

/**
 * Called when a user's SCS key (the key behind the user's secure credentials store values)
 * changes.
 */
public interface ScsKeyChangeHandler {

  void handle(String userName, char[] newScsKey);
}
