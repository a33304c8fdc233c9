package com.torneno.security.external;

/**
 * An external system.
 */
public interface ExternalSystemFacade extends ExternalSystemKey {
  /**
   * Display name of the system. The credential methods below all act on the current user's values
   * for this system.
   */
  public String getName();

  /**
   * Returns the user-specific credentials for this external system and the current user. If any of the user-specific
   * credentials are not populated, then an empty string will be returned for their value. The user-specific credential
   * values will be fetched using the {@link ExternalSystemService} which will leverage the Security Credentials Store
   * (SCS).
   *
   * @return the user-specific credentials for this external system and the current user.
   */
  public ThirdPartyCredentials getUserCredentials();

  /**
   * Stores the given credentials using the Security Credentials Store (SCS).
   *
   * @param credentials the credentials to store
   */
  public void updateUserCredentials(ThirdPartyCredentials credentials);

  /**
   * Clears all third party credentials for the given user for this external system.
   */
  public void clearUserCredentials();
}
