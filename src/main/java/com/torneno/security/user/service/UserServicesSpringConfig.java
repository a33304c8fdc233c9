package com.torneno.security.user.service;

import com.torneno.common.config.AppianServicesSpringConfig;
import com.torneno.common.config.persistence.ConfigService;
import com.torneno.record.service.RecordTypeRegistry;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.persistence.GroupLandingPageDao;
import com.torneno.security.user.persistence.RecordFollowerCfgDao;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;
import com.torneno.suite.cfg.adminconsole.AdminConsoleUserStartPagesAuditLogger;
import com.torneno.uritemplates.UriTemplateLandingPageVerifier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Following of users and records and the groups' start pages, over the user and group services
 * of {@link AppianServicesSpringConfig} (beans {@code securityUserService}, {@code securityGroupService}).
 */
@Configuration
@Import({AppianServicesSpringConfig.class, SuiteSpringConfig.class})
public class UserServicesSpringConfig {

  /** The same bean as SecuritySpringConfig's: guards the methods marked RequiresCurrentUserToBeSysAdmin. */
  @Bean
  public EnsureCurrentUserIsSysAdminAspect ensureCurrentUserIsSysAdminAspect(SecurityContextProvider securityContextProvider) {
    return new EnsureCurrentUserIsSysAdminAspect(securityContextProvider);
  }

  /** The record types (a host stand-in). */
  @Bean
  public RecordTypeRegistry recordTypeService() {
    return new RecordTypeRegistry();
  }

  /** Its user service and record type service are injected into its fields. */
  @Bean
  public FollowingService followingService(RecordFollowerCfgDao recordFollowerCfgDao, SecurityContextProvider securityContextProvider) {
    return new FollowingServiceImpl(recordFollowerCfgDao, securityContextProvider);
  }

  @Bean
  public GroupLandingPageService groupLandingPageService(GroupLandingPageDao groupLandingPageDao, KdbRdbmsIdBinder kdbRdbmsIdBinder,
      com.torneno.suiteapi.personalization.GroupService groupService, SuiteConfiguration suiteConfiguration,
      AdminConsoleAuditLogger adminConsoleAuditLogger) {
    return new GroupLandingPageServiceImpl(groupLandingPageDao, kdbRdbmsIdBinder, new UriTemplateLandingPageVerifier(suiteConfiguration),
        groupService, suiteConfiguration, new ConfigService(), adminConsoleAuditLogger, new AdminConsoleUserStartPagesAuditLogger());
  }
}
