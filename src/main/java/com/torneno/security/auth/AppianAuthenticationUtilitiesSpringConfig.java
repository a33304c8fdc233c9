package com.torneno.security.auth;

import com.torneno.common.config.AdminServicesProvider;
import com.torneno.common.config.AppianAdminServicesSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The helpers of the sign-in methods (the group membership helper {@code groupServiceHelper} among
 * them), for configurations that need them without the whole sign-in.
 */
@Configuration
@Import(AppianAdminServicesSpringConfig.class)
public class AppianAuthenticationUtilitiesSpringConfig {

  @Bean
  public UserSyncer userSyncer(AdminServicesProvider adminServicesProvider) {
    return new UserSyncerImpl(adminServicesProvider, new ExternalAuthUserCreator());
  }
}
