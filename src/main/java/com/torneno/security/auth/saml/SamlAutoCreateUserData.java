/*
 * Collects the fields needed to auto-create a user from a SAML assertion, reading all of them once
 * in the constructor into final fields. The username comes from SamlConfiguration, from either the
 * subject or a configured attribute, and is lowercased when the configuration allows lowercase
 * usernames. First name, last name and email come from configured attribute names. Any missing
 * value makes construction fail with UserDataMissingException, so a built instance has all four
 * fields non-null.
 */
package com.torneno.security.auth.saml;

import com.torneno.security.auth.AutoCreateUserData;
import com.torneno.suite.cfg.SamlConfiguration;

import java.util.Optional;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;

public class SamlAutoCreateUserData implements AutoCreateUserData {

  private final String username;
  private final String firstName;
  private final String lastName;
  private final String emailAddress;

  public SamlAutoCreateUserData(SamlConfiguration samlConfig, Assertion assertion) throws UserDataMissingException {
    String usernameFromAssertion = samlConfig.getUsernameFromAssertion(assertion);
    // The two messages tell apart a username expected from a configured attribute and one expected
    // from the assertion subject.
    if (samlConfig.useUsernameAttribute() && usernameFromAssertion == null) {
      throw new UserDataMissingException("User data attribute named " + samlConfig.getUsernameAttribute() + " is missing from the received SAML assertion.");
    } else if (usernameFromAssertion == null) {
      throw new UserDataMissingException("Username in the subject of received SAML assertion is missing.");
    }
    if (samlConfig.alsoAllowLowercaseUsername()) {
      // For example, "JDoe" is stored as "jdoe", matching the lowercase handling passed to the
      // group lookup and to authentication.
      usernameFromAssertion = usernameFromAssertion.toLowerCase();
    }
    username = usernameFromAssertion;
    firstName = getAttribute(samlConfig.getFirstnameAttribute(), assertion);
    lastName = getAttribute(samlConfig.getLastnameAttribute(), assertion);
    emailAddress = getAttribute(samlConfig.getEmailAttribute(), assertion);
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

  private String getAttribute(String attributeName, Assertion assertion) throws UserDataMissingException {
    // The first attribute whose name matches exactly wins, searching statements in order;
    // attributeName must not be null. The value is the text of its first AttributeValue, trimmed.
    for (AttributeStatement statement : assertion.getAttributeStatements()) {
      Optional<Attribute> matchingAttribute = statement.getAttributes().stream()
          .filter(attribute -> attributeName.equals(attribute.getName())).findFirst();
      // A matching attribute with a null value does not end the search, so a later statement can
      // still supply the value.
      if (matchingAttribute.isPresent() && SamlConfiguration.getAttributeValue(matchingAttribute.get()) != null) {
        return SamlConfiguration.getAttributeValue(matchingAttribute.get());
      }
    }
    // Reached when no statement has a matching attribute with a non-null value, including when the
    // assertion has no attribute statements at all.
    throw new UserDataMissingException("User data attribute named " + attributeName + " is missing from the received SAML assertion.");
  }
}
