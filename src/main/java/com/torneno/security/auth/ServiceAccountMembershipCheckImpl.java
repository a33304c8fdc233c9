/*
 * Classifies an account, given by username or by numeric id, as inactive, a valid service account,
 * not a service account, or invalid. The id overload resolves the username through the user
 * service and then delegates to the username overload. That overload asks the user service about
 * deactivation, then asks the group helper about service-account group membership. Lookup failures
 * are logged at debug level and returned as INVALID rather than thrown.
 */
package com.torneno.security.auth;

import com.torneno.access.ServiceAccountMembershipCheck;
import com.torneno.exceptions.InboundAuthenticationException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceAccountMembershipCheckImpl implements ServiceAccountMembershipCheck {
  private static final Logger LOG = LoggerFactory.getLogger(ServiceAccountMembershipCheckImpl.class);

  private final InboundAuthGroupServiceHelper inboundAuthGroupServiceHelper;
  private final InboundAuthUserService userService;

  public ServiceAccountMembershipCheckImpl(final InboundAuthGroupServiceHelper inboundAuthGroupServiceHelper,
      final InboundAuthUserService userService) {
    this.inboundAuthGroupServiceHelper = inboundAuthGroupServiceHelper;
    this.userService = userService;
  }

  @Override
  public ServiceAccountStatus getServiceAccountStatus(final String serviceAccountUsername) {

    // Deactivation is checked before membership, so a deactivated account reports INACTIVE even if
    // it is still in the service-account group.
    try {
      if (userService.isDeactivated(serviceAccountUsername)) {
        return ServiceAccountStatus.INACTIVE;
      }
    } catch (final InboundAuthenticationException e) {
      LOG.debug("Unable to determine if username {} is active.", serviceAccountUsername, e);
      return ServiceAccountStatus.INVALID;
    }

    try {
      if (inboundAuthGroupServiceHelper.isUserMemberOfServiceAccountGroup(serviceAccountUsername, false)) {
        return ServiceAccountStatus.VALID;
      }
    } catch (final InvalidUserException e) {
      LOG.debug("Unable to determine if username {} belongs to service account group.", serviceAccountUsername, e);
      return ServiceAccountStatus.INVALID;
    }

    // Reached when the account is active and the group helper reports no membership.
    return ServiceAccountStatus.NOT_A_SERVICE_ACCOUNT;
  }

  @Override
  public ServiceAccountStatus getServiceAccountStatus(final Long serviceAccountId) {
    final String svcAccUsername;
    try {
      svcAccUsername = userService.getUsernameFromId(serviceAccountId);
    } catch (final InboundAuthenticationException e) {
      LOG.debug("Unable to retrieve username from user id {}.", serviceAccountId, e);
      return ServiceAccountStatus.INVALID;
    }

    // Delegating here means an id-based call runs the same deactivation and membership checks, and
    // a failed username lookup has already been mapped to INVALID.
    return getServiceAccountStatus(svcAccUsername);
  }
}
