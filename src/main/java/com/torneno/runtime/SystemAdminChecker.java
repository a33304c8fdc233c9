package com.torneno.runtime;

/**
 * Guard for admin-only actions; returning normally means the check passed.
 */
public interface SystemAdminChecker {

  /**
   * Will not return if the currently authenticated user is not a system admin
   */
  void check();
}
