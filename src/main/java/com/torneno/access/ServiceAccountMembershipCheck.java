/*
 * Looks up a user's service-account status by username or by numeric user id.
 */
package com.torneno.access;

import com.torneno.security.auth.ServiceAccountStatus;

public interface ServiceAccountMembershipCheck {
    ServiceAccountStatus getServiceAccountStatus(String username);

    ServiceAccountStatus getServiceAccountStatus(Long userId);
}
