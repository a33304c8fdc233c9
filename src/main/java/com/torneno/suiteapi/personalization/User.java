package com.torneno.suiteapi.personalization;

/**
 * A person of the directory, by name.
 */
public interface User {
  String getUsername();

  String getFirstName();

  String getLastName();
}
