package com.torneno.suiteapi.common;

import com.torneno.services.ServiceContext;

/**
 * The registry of the services by name, as {@link ServiceLocator#getService} gives them.
 */
public class ServiceManager {
  public Object getService(ServiceContext sc, String name) {
    return ServiceLocator.getService(sc, name);
  }
}
