package com.torneno.common.config;

import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suiteapi.content.FolderContentService;
import com.torneno.ag.util.FirstAdministrator;
import com.torneno.ix.binding.GroupBindingService;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.SecurityContextProviderSpringImpl;
import com.torneno.security.user.service.GroupServiceImpl;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.DirectoryService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;
import com.torneno.suiteapi.type.TypeService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The user and group directory: the services acting for the signed-in user, those acting as the
 * administrator, the principal's details service and the group membership helper. Creating the
 * directory also creates the system groups and, on an empty directory, the first administrator.
 */
@Configuration
@Import({AppianPersistenceSpringConfig.class, SuiteSpringConfig.class})
public class AppianAdminServicesSpringConfig {

  /** Runs once at start, before the directory is used. */
  @Bean
  public FirstAdministrator firstAdministrator(DataSourceManager dataSourceManager) {
    FirstAdministrator firstAdministrator = new FirstAdministrator(dataSourceManager);
    firstAdministrator.createIfNoUser();
    return firstAdministrator;
  }

  /**
   * The directory for the signed-in user: ExtendedUserProfileService, ExtendedGroupService,
   * ExtendedUserService, UserProfileService and GroupService.
   */
  @Bean
  public DirectoryService directoryService(FirstAdministrator firstAdministrator, DataSourceManager dataSourceManager) {
    return new DirectoryService(null, dataSourceManager);
  }

  /** The content store (a host stand-in serving documents from a folder of the data folder). */
  @Bean
  public ContentService contentService() {
    return new FolderContentService();
  }

  @Bean
  public AppianUserDetailsService appianUserDetailsService(FirstAdministrator firstAdministrator) {
    return new AppianUserDetailsService(true);
  }

  @Bean
  public GroupServiceHelper groupServiceHelper(FirstAdministrator firstAdministrator, DataSourceManager dataSourceManager) {
    return new GroupServiceHelper(
        new DirectoryService(ServiceContextFactory.getAdministratorServiceContext(), dataSourceManager),
        new GroupBindingService(new GroupServiceImpl(new SecurityContextProviderSpringImpl(), dataSourceManager)));
  }

  @Bean
  public AdminServicesProvider adminServicesProvider(FirstAdministrator firstAdministrator, DataSourceManager dataSourceManager,
      ObjectProvider<TypeService> typeService, ObjectProvider<ContentService> contentService) {
    return new AdminServicesProvider() {
      private DirectoryService admin() {
        return new DirectoryService(ServiceContextFactory.getAdministratorServiceContext(), dataSourceManager);
      }

      @Override
      public GroupService groupService() {
        return admin();
      }

      @Override
      public UserProfileService userProfileService() {
        return admin();
      }

      @Override
      public TypeService typeService() {
        return typeService.getObject();
      }

      @Override
      public ContentService contentService() {
        return contentService.getObject();
      }
    };
  }
}
