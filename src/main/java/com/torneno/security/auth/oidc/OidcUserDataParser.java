package com.torneno.security.auth.oidc;

import com.torneno.process.common.validation.type.DataTypeValidator;
import com.torneno.process.common.validation.type.DataTypeValidatorFactory;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.core.oidc.AddressStandardClaim;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

/**
 * A utility class to parse OIDC user data.
 */
public final class OidcUserDataParser {

  /**
   * Holds only static methods, so it is never instantiated.
   */
  private OidcUserDataParser() {
  }

  private static final Logger LOG = LoggerFactory.getLogger(OidcUserDataParser.class);

  /**
   * Maximum lengths are inclusive and counted with String.length(): a 35-character first name
   * passes, a 36-character one is rejected.
   */
  private static final int NAME_FIELD_MAX_LENGTH = 35;
  private static final int EMAIL_FIELD_MAX_LENGTH = 320;
  private static final int GENERAL_FIELD_MAX_LENGTH = 5000;
  private static final int LOCATION_FIELD_MAX_LENGTH = 60;
  private static final int USERNAME_FIELD_MAX_LENGTH = 255;

  private static final String LOG_MSG_ELEMENT_NOT_FOUND = "Unable to find element {} in user data token.";


  /**
   * Only these exact keys are read from the address claim of the user info. Any other key
   * containing a slash is looked up as a plain top-level claim name.
   */
  private static final HashSet<String> NESTED_ADDRESS_ATTRIBUTE_KEYS = new HashSet<>(
          Arrays.asList(
                  "address/formatted",
                  "address/street_address",
                  "address/locality",
                  "address/region",
                  "address/postal_code",
                  "address/country"
          ));


  /**
   * Builds the sync data for one login. The username is always required. Profile attributes are
   * read only when auto create or auto update is on, and groups only when group sync is on. The
   * three toggles are copied into the builder in every case.
   */
  public static OidcAutoSyncUserData parse(OidcUser user, OidcSettings oidcSettings) throws OidcUserDataMissingException {
    try {

      LOG.trace("Attributes received in data tokens: {}", user.getClaims().keySet());

      // The username is resolved first, so a missing or oversized username fails before any other
      // claim is read.
      String username = validateAndReturnUsername(user, oidcSettings.getUsernameAttribute(), USERNAME_FIELD_MAX_LENGTH);

      OidcAutoSyncUserData.Builder builder = (new OidcAutoSyncUserData.Builder(username))
              .withAutoCreateUsers(oidcSettings.isAutoCreateUsers())
              .withSyncUserAttributes(oidcSettings.isAutoUpdateUsers())
              .withSyncUserGroups(oidcSettings.isAutoUpdateUserGroups());

      // With both auto create and auto update off, profile attributes are left unset even when the
      // token carries them.
      if (oidcSettings.isAutoCreateUsers() || oidcSettings.isAutoUpdateUsers()) {
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getFirstNameAttribute(), builder::withFirstName, NAME_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getLastNameAttribute(), builder::withLastName, NAME_FIELD_MAX_LENGTH);
        // Email takes its own path so that the format check runs before the shared lookup and
        // length check.
        sanitizeValidateAndRetrieveClaimForEmail(user, oidcSettings.getEmailAttribute(), builder::withEmail, EMAIL_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getNicknameAttribute(), builder::withNickname, NAME_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getHomePhoneAttribute(), builder::withHomePhone, GENERAL_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getMobilePhoneAttribute(), builder::withMobilePhone, GENERAL_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getOfficePhoneAttribute(), builder::withOfficePhone, GENERAL_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getAddress1Attribute(), builder::withAddress1, LOCATION_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getAddress2Attribute(), builder::withAddress2, LOCATION_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getAddress3Attribute(), builder::withAddress3, LOCATION_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getCityAttribute(), builder::withCity, LOCATION_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getStateAttribute(), builder::withState, LOCATION_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getZipCodeAttribute(), builder::withZipCode, LOCATION_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getCountryAttribute(), builder::withCountry, LOCATION_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getCustomField1Attribute(), builder::withCustomField1, GENERAL_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getCustomField2Attribute(), builder::withCustomField2, GENERAL_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getCustomField3Attribute(), builder::withCustomField3, GENERAL_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getCustomField4Attribute(), builder::withCustomField4, GENERAL_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getCustomField5Attribute(), builder::withCustomField5, GENERAL_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getCustomField6Attribute(), builder::withCustomField6, GENERAL_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getCustomField7Attribute(), builder::withCustomField7, GENERAL_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getCustomField8Attribute(), builder::withCustomField8, GENERAL_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getCustomField9Attribute(), builder::withCustomField9, GENERAL_FIELD_MAX_LENGTH);
        sanitizeValidateAndRetrieveClaim(user, oidcSettings.getCustomField10Attribute(), builder::withCustomField10, GENERAL_FIELD_MAX_LENGTH);
      }

      if (oidcSettings.isAutoUpdateUserGroups()) {
        // A missing group claim gives an empty set inside the Optional, not an empty Optional.
        builder = builder.withGroups(getMultiValueAttribute(oidcSettings.getGroupMappingAttribute(), user));
      } else {
        LOG.info("Ignoring group sync since auto group sync is disabled.");
      }

      return builder.build();
    } catch (OidcUserDataMissingException e) {
      LOG.error("Missing user data.", e);
      throw e;
    }
  }

  /**
   * Returns the specified username elements from {@link OidcSettings} from the IdP
   *
   * @param user The user data token associated with the authentication request.
   * @param oidcSettings        The settings object which specifies which elements to get from the user data token
   *
   * @return the String username of the user
   */
  public static String returnUsernameUsingSettings(
          OidcUser user,
          OidcSettings oidcSettings
  ) {
    // Only the user is checked for null here; oidcSettings is dereferenced without a check.
    if (user == null) {
      LOG.error("Unexpected null value for OIDC user.");
        throw new OidcAuthenticationException("Unexpected null value for OIDC user.");
    }

    LOG.trace("Attributes received in data tokens: {}",user.getClaims().keySet());

    return validateAndReturnUsername(user, oidcSettings.getUsernameAttribute(), USERNAME_FIELD_MAX_LENGTH);
  }

  /**
   * Private helper method that searches for and returns the value of the specified key within a
   * user data token. Also, it asserts that the value is not an empty string and does not exceed
   * the maximum length.
   *
   * @param user   A valid user data token.
   * @param key             The key to search for in the user data token.
   * @param maxLength       The maximum length allowed for the username.
   * @return String: the String username of the user
   */
  private static String validateAndReturnUsername(
      OidcUser user,
      String key,
      int maxLength
  ) {

    String value;

    // An empty username setting is a configuration error and surfaces as NoSuchElementException,
    // not OidcAuthenticationException.
    if (Strings.isNullOrEmpty(key)) {
      LOG.error("Empty username attribute in OIDC settings.");
      throw new NoSuchElementException();
    }

    value = user.getClaimAsString(key);
    // An absent claim and a claim holding an empty string are rejected the same way.
    if (Strings.isNullOrEmpty(value)) {
      LOG.error("Unable to find username element {} in user data token.", key);
      throw new OidcAuthenticationException(String.format("Unable to find username element %s in user data token.", key));
    }

    int valueLength = value.length();
    // For example, a 255-character username is accepted and a 256-character one fails the login.
    if (valueLength > maxLength) {
      LOG.error("Invalid user data. Max length exceeded for {}. Length cannot exceed {}, length was {}.", key, maxLength,
              valueLength
      );
      throw new OidcAuthenticationException(
              String.format("Invalid user data. Max length exceeded for %s. Length cannot exceed %d, length was %d.", key,
                      maxLength, valueLength
              )
      );
    }

    return value;
  }

  /**
   * Validates and parses a string value for the specified key from a user data token. Additionally, passes the
   * matched value to the specified buildWith consumer if it is valid. Keys of nested address claims are resolved
   * from the address claim of the user info.
   *
   * @param user A valid user data token.
   * @param key           The key to search for in the user data token.
   * @param buildWith     The Consumer function of the fieldName to set after the value has been validated.
   * @param maxLength     The maximum length allowed for the string value to be set.
   **/
  private static void sanitizeValidateAndRetrieveClaim(
          OidcUser user,
          String key,
          Consumer<String> buildWith,
          int maxLength
  ) {

    // Address keys are tested before the empty-key and hasClaim checks, because nested values are
    // not top-level claims.
    if (NESTED_ADDRESS_ATTRIBUTE_KEYS.contains(key)) {
      getNestedAddressClaims(user, key, buildWith, maxLength);
    } else if (!Strings.isNullOrEmpty(key) && user.hasClaim(key)) {
      try {
        String value = user.getClaimAsString(key);
        int valueLength = value.length();
        // An overlong value fails the whole login rather than being truncated.
        if (valueLength > maxLength) {
          LOG.error("Invalid user data. Max length exceeded for {}. Length cannot exceed {}, length was {}.", key, maxLength,
                  valueLength
          );
          throw new OidcAuthenticationException(
                  String.format("Invalid user data. Max length exceeded for %s. Length cannot exceed %d, length was %d.", key,
                          maxLength, valueLength
                  )
          );

        }
        value = Strings.nullToEmpty(value);
        buildWith.accept(value);
      } catch (NoSuchElementException e) {
        LOG.error(LOG_MSG_ELEMENT_NOT_FOUND, key);
        throw e;
      }
    }
  }

  /**
   * Checks the email format, then hands off to the general path for lookup and length. It runs for
   * any configured key, even when the claim is absent, so the validator may receive null.
   */
  private static void sanitizeValidateAndRetrieveClaimForEmail(
          OidcUser user,
          String key,
          Consumer<String> buildWith,
          int maxLength
  ) {
    // Email has email validation rules to check before sanitizing
    if (!Strings.isNullOrEmpty(key)) {
      try {
        String value = user.getClaimAsString(key);
        DataTypeValidator emailValidator = DataTypeValidatorFactory.createDataTypeValidator(
                AppianTypeLong.EMAIL_ADDRESS
        );
        // A format failure stops here, so an overlong invalid address reports the format error,
        // not the length error.
        if (!emailValidator.isValid(value, true, null)) {
          LOG.error("Invalid email address provided.");
          throw new OidcAuthenticationException("Invalid email address provided.");
        }
        sanitizeValidateAndRetrieveClaim(user, key, buildWith, maxLength);
      } catch (NoSuchElementException e) {
        LOG.error(LOG_MSG_ELEMENT_NOT_FOUND, key);
        throw e;
      }

    }
  }


  /**
   * Returns a set of values for the specified attribute from a user data token.
   *
   * @param attributeName The key of the user data token to read the values from.
   * @param user          A valid user data token.
   * @return Optional: A set of values that are assigned to the specified attribute.
   **/
  private static Optional<Set<String>> getMultiValueAttribute(String attributeName, OidcUser user) {
    // This check sits outside the try block, so its exception is not rewrapped below.
    if(Strings.isNullOrEmpty(attributeName)) {
        throw new OidcAuthenticationException("Null or empty attribute name.");
    }

    try {
      // Using a HashSet collapses duplicate group names and does not keep claim order.
      Set<String> attributeValues = new HashSet<>();
      if (user.hasClaim(attributeName)) {
        attributeValues.addAll(user.getClaimAsStringList(attributeName));
        // Empty names are dropped, so ["a", "", "a"] becomes {"a"}.
        attributeValues.removeIf(String::isEmpty);
        LOG.warn("Values for element '{}' = '{}'", attributeName, attributeValues.toString());
      } else {
        LOG.warn(LOG_MSG_ELEMENT_NOT_FOUND, attributeName);
      }

      return Optional.of(attributeValues);
    } catch (Exception e) {
      LOG.error("Unexpected error processing element '{}'", attributeName, e);
      throw new OidcAuthenticationException(String.format("Unexpected error processing element '%s'", attributeName), e);
    }

  }

  private static void getNestedAddressClaims(
          OidcUser user,
          String nestedAttributeName,
          Consumer<String> buildWith,
          int maxLength
  ) {
    if(Strings.isNullOrEmpty(nestedAttributeName)) {
      LOG.error("Unexpected null value for OIDC user.");
      throw new OidcAuthenticationException("Null or empty attribute name.");
    }

    try {
      // A null user info throws NullPointerException here, and the catch below wraps it.
      AddressStandardClaim address = user.getUserInfo().getAddress();

      /* There will be nested claims in the oidcUser */
      if (address == null) {
        // A missing address claim leaves every address field unset without failing the login.
        LOG.warn("Address is null inside claims.");
        return;
      }

      String value;

      if (nestedAttributeName.equals("address/formatted")) {
        value = address.getFormatted();
      } else if (nestedAttributeName.equals("address/street_address")) {
        value = address.getStreetAddress();
      } else if (nestedAttributeName.equals("address/locality")) {
        value = address.getLocality();
      } else if (nestedAttributeName.equals("address/region")) {
        value = address.getRegion();
      } else if (nestedAttributeName.equals("address/postal_code")) {
        value = address.getPostalCode();
      } else if (nestedAttributeName.equals("address/country")) {
        value = address.getCountry();
      } else {
        value = null;
        LOG.warn("Unable to find element {} in user data token.", nestedAttributeName);
      }

      // A missing part of the address is skipped rather than treated as an error.
      if (value == null) {
        LOG.warn("Received null value for '{}'", nestedAttributeName);
        return;
      }

      int valueLength = value.length();
      if (valueLength > maxLength) {
        LOG.error("Invalid user data. Max length exceeded for {}. Length cannot exceed {}, length was {}.", nestedAttributeName,
                maxLength, valueLength
        );
        throw new OidcAuthenticationException(
                String.format("Invalid user data. Max length exceeded for %s. Length cannot exceed %d, length was %d.",
                        nestedAttributeName, maxLength, valueLength
                )
        );
      }
      value = Strings.nullToEmpty(value);

      buildWith.accept(value);

    } catch (Exception e) {
      // This catch also wraps the length error thrown above, so callers see "Unexpected error
      // processing element" with the length error as its cause.
      LOG.error("Unexpected error processing element '{}'", nestedAttributeName, e);
      throw new OidcAuthenticationException(String.format("Unexpected error processing element '%s'", nestedAttributeName), e);
    }

  }
}
