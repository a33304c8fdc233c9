/*
 * Checks a username and password against LDAP and returns the matching local user profile,
 * creating one from LDAP attributes when auto-create is on. authenticateUser first resolves the
 * local profile through getAppianUserProfile. It then binds through the Spring BindAuthenticator,
 * timing and logging the bind whether it succeeds or throws. Only after a successful bind is the
 * local profile returned; if none was found, the user creator is called with data read from the
 * LDAP entry.
 */
package com.torneno.security.auth.ldap;

import com.torneno.common.monitoring.AggregatedDataCollectorProvider;
import com.torneno.common.monitoring.AggregatedDataCollectorType;
import com.torneno.common.monitoring.ldap.LdapLoggingData;
import com.torneno.security.auth.AutoCreateUserData;
import com.torneno.security.auth.ExternalAuthUserCreator;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.suite.cfg.LdapConfiguration;
import com.torneno.suiteapi.common.exceptions.InvalidLoginException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.ldap.authentication.BindAuthenticator;

/**
 * A wrapper around Spring's LDAP authenticator (AbstractLdapAuthenticator).
 */
public class LdapAuthenticator {

  private static final String AUTHENTICATE_OP = "authenticate";

  private final BindAuthenticator authenticator;
  private final UserProfileService adminUserProfileService;
  private final ExternalAuthUserCreator appianUserCreator;
  private final LdapConfiguration ldapConfig;

  /**
   * The user creator and config are not null-checked here, though authenticateUser reads
   * ldapConfig on every call.
   */
  LdapAuthenticator(BindAuthenticator authenticator, UserProfileService adminUserProfileService, ExternalAuthUserCreator appianUserCreator,
      LdapConfiguration ldapConfig) {
    this.authenticator = Objects.requireNonNull(authenticator);
    this.adminUserProfileService = Objects.requireNonNull(adminUserProfileService);
    this.appianUserCreator = appianUserCreator;
    this.ldapConfig = ldapConfig;
  }

  /**
   * Authenticates the given user
   *
   * @param   authToken contains the username and password to be authenticated
   *
   * @return the user details of the authenticated user
   * @throws  InvalidLoginException when the user cannot be authenticated or is inactive
   *
   */
  public UserProfile authenticateUser(UsernamePasswordAuthenticationToken authToken) throws InvalidLoginException,
      AutoCreateUserData.UserDataMissingException {

    String username = authToken.getName();
    if (Strings.isNullOrEmpty(username)) {
      throw new InvalidLoginException("No username provided.");
    }

    // The local lookup runs before the bind, so with auto-create off an unknown user fails here
    // without contacting LDAP.
    Optional<UserProfile> appianUserProfile = getAppianUserProfile(username, ldapConfig.isLowercaseUsername());

    Stopwatch executionTimer = Stopwatch.createStarted();
    Optional<DirContextOperations> ldapProfile = Optional.empty();
    // If authenticate throws, ldapProfile stays empty, so the finally block records the attempt as
    // unsuccessful before the exception propagates.
    try {
      ldapProfile = Optional.ofNullable(this.authenticator.authenticate(authToken));
    } finally {
      executionTimer.stop();
      logLdapAuthenticationData(AUTHENTICATE_OP, username, executionTimer, ldapProfile.isPresent());
    }

    // Covers a null result from the authenticator, which Optional.ofNullable turned into empty.
    if (!ldapProfile.isPresent()) {
      throw new InvalidLoginException("Ldap authentication failed.");
    }

    final LdapAutoCreateUserData ldapAutoCreateUserData;

    final DirContextOperations finalProfile = ldapProfile.get();
    // With auto-create off, getAppianUserProfile returns a profile or throws and never returns
    // empty, so the lambda below is not reached with this null.
    if (ldapConfig.isAutoCreateUsersEnabled()) {
      ldapAutoCreateUserData = new LdapAutoCreateUserData(finalProfile, ldapConfig);
    } else {
      ldapAutoCreateUserData = null;
    }

    // orElseGet defers creation, so the creator runs only when no local profile matched.
    return appianUserProfile.orElseGet(() -> appianUserCreator.createAppianUser(ldapAutoCreateUserData, ldapConfig.getGroupUuid()));
  }

  @VisibleForTesting
  Optional<UserProfile> getAppianUserProfile(String username, Boolean checkLowercaseUsername) throws InvalidLoginException {
    // Each candidate name is tried in the set's iteration order, and the first one that yields an
    // active profile is returned.
    final Set<String> usernamesToCheck = GroupServiceHelper.getUsernamesToCheck(username, checkLowercaseUsername);
    InvalidLoginException firstException = null;
    for (String possibleUsername : usernamesToCheck) {
      try {
        return Optional.of(getActiveUserProfile(possibleUsername));
      } catch (InvalidUserException e) {
        // Only the first InvalidUserException is kept, so the reported error refers to the
        // earliest candidate that failed, not the last.
        if (firstException == null) {
          firstException = new InvalidLoginException(e);
        }
      }
    }
    // Unknown users are reported as empty so authenticateUser can create them after a successful
    // bind.
    if (ldapConfig.isAutoCreateUsersEnabled()) {
      return Optional.empty();
    }
    throw firstException;
  }

  /**
   * Returns the profile for this exact name unless its status is 0, in which case it throws
   * InvalidLoginException naming the user.
   */
  private UserProfile getActiveUserProfile(String possibleUsername) throws InvalidLoginException {
    UserProfile appianUserProfile = adminUserProfileService.getUser(possibleUsername);
    // status 0 means the user is deactivated
    if (appianUserProfile.getStatus() == 0) {
      throw new InvalidLoginException("User " + possibleUsername + " deactivated.");
    }
    return appianUserProfile;
  }

  /**
   * Sends the operation, username, elapsed milliseconds and outcome to the LDAP aggregated data
   * collector; it is called once per bind attempt.
   */
  private void logLdapAuthenticationData(String operation, String username, Stopwatch executionTimer, boolean success) {
    LdapLoggingData loggingData = LdapLoggingData.builder()
        .operation(operation)
        .username(username)
        .executionTimeInMs(executionTimer.elapsed(TimeUnit.MILLISECONDS))
        .authSuccessful(success)
        .build();
    AggregatedDataCollectorProvider.getAggregatedDataCollector(AggregatedDataCollectorType.LDAP).recordData(loggingData);
  }

}
