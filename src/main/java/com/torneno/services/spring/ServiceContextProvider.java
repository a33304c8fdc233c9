package com.torneno.services.spring;

import com.torneno.services.ServiceContext;

/**
 * Gives the service context of the current user.
 */
public interface ServiceContextProvider {
  ServiceContext get();
}
