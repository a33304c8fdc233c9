package com.torneno.security.auth;

import java.util.Optional;

/**
 * The user values an outside identity provider supplies, with the choices of whether to create the
 * user and keep its attributes and groups in step.
 */
public interface AutoSyncUserData {

  String getUsername();

  boolean createUser();

  boolean syncUserAttributes();

  boolean syncUserGroups();

  Optional<String> getFirstName();

  Optional<String> getLastName();

  Optional<String> getEmailAddress();
}
