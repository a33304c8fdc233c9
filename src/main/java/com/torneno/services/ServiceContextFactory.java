package com.torneno.services;

import com.torneno.security.SecurityConstants;

/**
 * Builds service contexts for a user by name.
 */
public final class ServiceContextFactory {
  private ServiceContextFactory() {
  }

  public static ServiceContext getAdministratorServiceContext() {
    return getServiceContext(SecurityConstants.ADMIN_USERNAME);
  }

  public static ServiceContext getServiceContext(String username) {
    return new ServiceContextImpl(username, null, null);
  }

  /**
   * The users of this directory keep no locale or time zone of their own, so the context keeps the
   * ones it has.
   */
  public static ServiceContext populateServiceContextI18nSettings(ServiceContext sc) {
    return sc;
  }
}
