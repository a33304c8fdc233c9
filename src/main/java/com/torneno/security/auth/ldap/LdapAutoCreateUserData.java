package com.torneno.security.auth.ldap;

import com.torneno.security.auth.AutoCreateUserData;
import com.torneno.suite.cfg.LdapConfiguration;

import org.springframework.ldap.core.DirContextOperations;

/**
 * Reads the user fields from the LDAP entry of the user who signed in, once, at construction;
 * construction fails if the username or any of the three attributes named in the settings is absent.
 */
public class LdapAutoCreateUserData implements AutoCreateUserData {

  private final String username;
  private final String firstName;
  private final String lastName;
  private final String emailAddress;

  public LdapAutoCreateUserData(DirContextOperations ldapProfile, LdapConfiguration ldapConfig)
      throws UserDataMissingException {
    String name = getAttribute(ldapProfile, ldapConfig.getUsernameAttribute());
    username = ldapConfig.isLowercaseUsername() ? name.toLowerCase() : name;
    firstName = getAttribute(ldapProfile, ldapConfig.getFirstNameAttribute());
    lastName = getAttribute(ldapProfile, ldapConfig.getLastNameAttribute());
    emailAddress = getAttribute(ldapProfile, ldapConfig.getEmailAttribute());
  }

  private static String getAttribute(DirContextOperations ldapProfile, String attributeName)
      throws UserDataMissingException {
    String value = attributeName == null ? null : ldapProfile.getStringAttribute(attributeName);
    if (value == null) {
      throw new UserDataMissingException("User data attribute named " + attributeName + " is missing from the LDAP entry.");
    }
    return value;
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public String getFirstName() {
    return firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }

  @Override
  public String getEmailAddress() {
    return emailAddress;
  }
}
