/*
 * Spring configuration that publishes the service-account membership check as a bean, built from
 * the group-helper and user-service beans injected into this class.
 */
package com.torneno.security;

import com.torneno.access.ServiceAccountMembershipCheck;
import com.torneno.security.auth.InboundAuthGroupServiceHelper;
import com.torneno.security.auth.InboundAuthUserService;
import com.torneno.security.auth.ServiceAccountMembershipCheckImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class InboundAuthenticationJavaSpringConfig {

  @Autowired
  InboundAuthGroupServiceHelper inboundAuthGroupServiceHelper;

  @Autowired
  InboundAuthUserService inboundAuthUserService;

  @Bean
  public ServiceAccountMembershipCheck inboundAuthMembershipCheck() {
    // The constructor receives whatever the two autowired fields hold, so both collaborators come
    // from the Spring context.
    return new ServiceAccountMembershipCheckImpl(inboundAuthGroupServiceHelper, inboundAuthUserService);
  }
}
