/*
 * Turns a SamlAuthToken into a signed-in UserProfile. The message context in the token's
 * credentials goes to SamlMessageValidator for a trusted assertion, and the assertion's conditions
 * are then checked here. A SecurityPolicyException from either step becomes
 * SecurityPolicyViolatedException. The username read from the assertion is looked up under each
 * variant the helper returns; when none exists, a user is created from the assertion only if
 * automatic creation is enabled.
 */
package com.torneno.security.auth.saml;

import com.torneno.security.auth.AutoCreateUserData.UserDataMissingException;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.UserCreator;
import com.torneno.security.auth.saml.exception.InvalidAppianUserException;
import com.torneno.security.auth.saml.exception.SecurityPolicyViolatedException;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.personalization.UserProfileService;

import org.joda.time.DateTime;
import org.opensaml.common.binding.SAMLMessageContext;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.ws.security.SecurityPolicyException;

/**
 * Signs in the user a SAML Response asserts: the Response must pass the message validation and
 * the assertion's conditions; the user must exist and be active, or is created from the
 * assertion's attributes when the settings allow it.
 */
public class SamlAuthenticator {
  /** Allowed difference between the identity provider's clock and ours, in seconds. */
  private static final int CLOCK_SKEW_SECONDS = 90;

  private final UserProfileService userProfileService;
  private final SamlMessageValidator samlMessageValidator;
  private final SamlConfiguration samlConfig;
  private final UserCreator userCreator;

  public SamlAuthenticator(UserProfileService userProfileService, SamlMessageValidator samlMessageValidator,
      SamlConfiguration samlConfig, UserCreator userCreator) {
    this.userProfileService = userProfileService;
    this.samlMessageValidator = samlMessageValidator;
    this.samlConfig = samlConfig;
    this.userCreator = userCreator;
  }

  public UserProfile authenticateUser(SamlAuthToken authToken, boolean alsoAllowLowercaseUsername)
      throws UserDataMissingException {
    Assertion assertion;
    try {
      assertion = samlMessageValidator.getTrustedAssertionFromMessage((SAMLMessageContext) authToken.getCredentials());
      checkConditions(assertion);
    } catch (SecurityPolicyException e) {
      throw new SecurityPolicyViolatedException("The SAML Response failed validation: " + e.getMessage(), e);
    }
    // The username is read again from the validated assertion rather than taken from the token,
    // whose name came from the message before validation.
    String username = samlConfig.getUsernameFromAssertion(assertion);
    if (username == null) {
      throw new UserDataMissingException("The SAML assertion names no user");
    }
    // Candidate names are tried in the helper's order. A missing user throws InvalidUserException
    // and the loop moves on, while the first user found ends the search.
    for (String candidate : GroupServiceHelper.getUsernamesToCheck(username, alsoAllowLowercaseUsername)) {
      try {
        UserProfile user = userProfileService.getUser(candidate);
        // A deactivated account is refused with InvalidAppianUserException instead of being
        // returned.
        if (user.getStatus() == UserProfile.STATUS_INACTIVE) {
          throw new InvalidAppianUserException("User " + candidate + " is deactivated");
        }
        return user;
      } catch (InvalidUserException e) {
        // try the next variant of the name
      }
    }
    // Reached only when no candidate name matched. Without automatic creation the sign-in fails;
    // otherwise a user is built from the assertion's attributes together with the configured group
    // uuid.
    if (!samlConfig.isAutoCreateUsersEnabled()) {
      throw new InvalidAppianUserException("No user " + username);
    }
    return userCreator.createAppianUser(new SamlAutoCreateUserData(samlConfig, assertion), samlConfig.getGroupUuid());
  }

  /** The assertion's validity window, audience and bearer confirmation must fit this sign-in. */
  private void checkConditions(Assertion assertion) throws SecurityPolicyException {
    DateTime now = new DateTime();
    Conditions conditions = assertion.getConditions();
    if (conditions != null) {
      // The skew widens the window on both sides: with NotBefore at T, the assertion is refused
      // only while now is earlier than T minus 90 seconds; with NotOnOrAfter at T, it is refused
      // from T plus 90 seconds on.
      if (conditions.getNotBefore() != null && conditions.getNotBefore().minusSeconds(CLOCK_SKEW_SECONDS).isAfter(now)) {
        throw new SecurityPolicyException("The assertion is not yet valid");
      }
      if (conditions.getNotOnOrAfter() != null && !conditions.getNotOnOrAfter().plusSeconds(CLOCK_SKEW_SECONDS).isAfter(now)) {
        throw new SecurityPolicyException("The assertion has expired");
      }
      // Every audience restriction must list this service provider's entity id. Having no
      // restrictions at all passes, while a restriction with an empty audience list fails because
      // noneMatch is true on an empty stream.
      for (AudienceRestriction restriction : conditions.getAudienceRestrictions()) {
        if (restriction.getAudiences().stream().noneMatch(a -> samlConfig.getSpIdentity().equals(a.getAudienceURI()))) {
          throw new SecurityPolicyException("The assertion is meant for another audience");
        }
      }
    }
    if (assertion.getSubject() != null) {
      for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations()) {
        SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
        // Confirmations without data are skipped, and a missing recipient or expiry is not
        // checked, so only the values that are present must fit.
        if (data == null) {
          continue;
        }
        // The recipient must equal the configured assertion consumer URL exactly, by
        // String.equals.
        if (data.getRecipient() != null && !data.getRecipient().equals(samlConfig.getAssertionConsumerUrl())) {
          throw new SecurityPolicyException("The assertion is meant for another recipient: " + data.getRecipient());
        }
        if (data.getNotOnOrAfter() != null && !data.getNotOnOrAfter().plusSeconds(CLOCK_SKEW_SECONDS).isAfter(now)) {
          throw new SecurityPolicyException("The assertion's subject confirmation has expired");
        }
      }
    }
  }
}
