/*
 * Builds the security-package user and group services, the id binder and the current-user guard,
 * all handed the one SecurityContextProvider bean made below. @EnableAspectJAutoProxy turns on
 * proxying for AspectJ-annotated beans in this context. Importing the persistence and
 * administrator-directory configurations places their beans in the same context.
 */
package com.torneno.common.config;

import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityContextProviderSpringImpl;
import com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect;
import com.torneno.security.user.service.GroupService;
import com.torneno.security.user.service.GroupServiceImpl;
import com.torneno.security.user.service.KdbRdbmsIdBinder;
import com.torneno.security.user.service.UserService;
import com.torneno.security.user.service.UserServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

/**
 * The services over the user and group rows of the database, and the guard that the current user
 * is one of those rows.
 */
@EnableAspectJAutoProxy
@Configuration
@Import({AppianPersistenceSpringConfig.class, AppianAdminServicesSpringConfig.class})
public class AppianServicesSpringConfig {

  /** The same bean as SecuritySpringConfig's, for contexts that do not import that one. */
  @Bean
  public SecurityContextProvider securityContextProvider() {
    // Spring keeps this as a single instance and passes it to every bean method below that takes a
    // SecurityContextProvider.
    return new SecurityContextProviderSpringImpl();
  }

  @Bean
  public UserService securityUserService(SecurityContextProvider securityContextProvider, DataSourceManager dataSourceManager) {
    return new UserServiceImpl(securityContextProvider, dataSourceManager);
  }

  // This GroupService is the security-package type, not the suiteapi one that
  // AdminServicesProvider returns; the bean name securityGroupService also keeps the two apart by
  // name.
  @Bean
  public GroupService securityGroupService(SecurityContextProvider securityContextProvider, DataSourceManager dataSourceManager) {
    return new GroupServiceImpl(securityContextProvider, dataSourceManager);
  }

  @Bean
  public KdbRdbmsIdBinder kdbRdbmsIdBinder(SecurityContextProvider securityContextProvider) {
    return new KdbRdbmsIdBinder(securityContextProvider);
  }

  // Takes the same SecurityContextProvider as the services, so its check sees the same current
  // user as they do.
  @Bean
  public EnsureCurrentUserIsInPrimaryDataSourceAspect ensureCurrentUserIsInPrimaryDataSourceAspect(
      SecurityContextProvider securityContextProvider) {
    return new EnsureCurrentUserIsInPrimaryDataSourceAspect(securityContextProvider);
  }
}
