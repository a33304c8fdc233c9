/*
 * Builds the inbound-authentication adapter beans from five field-injected platform services, each
 * bean method wrapping some of them in an adapter that implements a narrower inbound-auth
 * interface. The group helper adapter also gets the service-account system role's group id. Spring
 * injects the fields before it calls the bean methods, so the services are already set when each
 * adapter is built.
 */
package com.torneno;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.ExtendedUserProfileService;
import com.torneno.ag.ExtendedUserService;
import com.torneno.runtime.SystemAdminChecker;
import com.torneno.runtime.SystemAdminCheckerImpl;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.GroupServiceHelperAdapter;
import com.torneno.security.auth.InboundAuthGroupServiceHelper;
import com.torneno.security.auth.InboundAuthUserService;
import com.torneno.security.auth.UserServiceAdapter;
import com.torneno.security.authz.SystemRoleAeImpl;
import com.torneno.security.user.service.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class InboundAuthenticationAdaptersSpringConfig {

  @Autowired
  ExtendedUserProfileService extendedUserProfileService;

  @Autowired
  GroupServiceHelper groupServiceHelper;

  @Autowired
  UserService userService;

  @Autowired
  ExtendedUserService extendedUserService;

  @Autowired
  ExtendedGroupService extendedGroupService;

  @Bean
  public SystemAdminChecker systemAdminChecker() {
    return new SystemAdminCheckerImpl(extendedUserProfileService);
  }

  @Bean
  public InboundAuthUserService inboundAuthUserService() {
    return new UserServiceAdapter(userService, extendedUserService);
  }

  @Bean
  public InboundAuthGroupServiceHelper inboundAuthGroupServiceHelper() {
    // The service-account group id is read once, when this bean is created, and stays fixed in the
    // adapter's final field for the bean's lifetime.
    return new GroupServiceHelperAdapter(extendedGroupService, groupServiceHelper, SystemRoleAeImpl.SERVICE_ACCOUNT.getGroupId());
  }
}
