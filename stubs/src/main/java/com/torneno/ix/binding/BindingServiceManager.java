// Stand-in for the platform's binding service registry (a host, not rebuilt).
package com.torneno.ix.binding;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.security.user.service.GroupService;
import com.torneno.services.ServiceContext;

/** Gives the binding service of an object type; "group" is the only type this project binds this way. */
public class BindingServiceManager {

  /**
   * @param serviceManager the platform's service manager and
   * @param serviceContext the caller's context; neither is used, as the group directory comes from
   *     the application context and is the same for every caller
   */
  public BindingServiceManager(Object serviceManager, ServiceContext serviceContext) {
  }

  public BindingService getBindingService(String type) {
    if ("group".equals(type)) {
      return new GroupBindingService(ApplicationContextHolder.getBean(GroupService.class));
    }
    throw new IllegalArgumentException("No binding service for the type " + type);
  }
}
