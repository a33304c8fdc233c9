/*
 * Hands out services that act for the user of a given service context. Each getter builds a new
 * instance on every call; only the ServiceManager is shared, as one static instance. The three
 * directory names and the user, group and profile getters all give a DirectoryService, which
 * implements every one of those interfaces. Names outside that set go to
 * ApplicationContextHolder.getBean. Several getters take only the context's user name from the
 * context, and some ignore it.
 */
package com.torneno.suiteapi.common;

import com.torneno.ag.ExtendedUserProfileService;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.administration.AdministrationService;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.FolderContentService;
import com.torneno.suiteapi.forums.DiscussionMetadataCoreService;
import com.torneno.suiteapi.forums.DiscussionMetadataCoreServiceImpl;
import com.torneno.suiteapi.personalization.DirectoryService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.personalization.UserService;
import com.torneno.suiteapi.portal.PageNavigationService;
import com.torneno.suiteapi.portal.PageNavigationServiceImpl;
import com.torneno.suiteapi.portal.portlets.links.LinksService;
import com.torneno.suiteapi.portal.portlets.links.LinksServiceImpl;
import com.torneno.suiteapi.process.ProcessDesignService;

/**
 * Gives the services acting for the user of a service context. The directory services work over
 * the primary database; the portal and forum stand-ins act for the context's user; any other name is
 * a bean of the program's Spring context.
 */
public final class ServiceLocator {
  public static final String EXTENDED_USER_PROFILE_SERVICE = "personalization-extended-user-profile-service";
  public static final String EXTENDED_GROUP_SERVICE = "personalization-extended-group-service";
  public static final String EXTENDED_USER_SERVICE = "personalization-extended-user-service";

  /**
   * Created once with the class and returned by getServiceManager, so every caller shares it.
   */
  private static final ServiceManager SERVICE_MANAGER = new ServiceManager();

  private ServiceLocator() {
  }

  public static ServiceContext getAdministratorServiceContext() {
    return ServiceContextFactory.getAdministratorServiceContext();
  }

  /** A directory service by its name, else the Spring bean of that name. */
  public static Object getService(ServiceContext sc, String name) {
    // A name matching one of the three constants returns a new DirectoryService for the context.
    // Any other name, including a misspelt one, is passed to ApplicationContextHolder.getBean, so
    // what happens for an unknown name is whatever getBean does.
    switch (name) {
      case EXTENDED_USER_PROFILE_SERVICE:
      case EXTENDED_GROUP_SERVICE:
      case EXTENDED_USER_SERVICE:
        return new DirectoryService(sc);
      default:
        return ApplicationContextHolder.getBean(name);
    }
  }

  public static UserService getUserService(ServiceContext sc) {
    return new DirectoryService(sc);
  }

  public static GroupService getGroupService(ServiceContext sc) {
    return new DirectoryService(sc);
  }

  public static UserProfileService getUserProfileService(ServiceContext sc) {
    return new DirectoryService(sc);
  }

  /** The content store (the stand-in that AppianAdminServicesSpringConfig's contentService bean also is). */
  public static ContentService getContentService(ServiceContext sc) {
    // The context is not used, so every caller gets an equivalent FolderContentService whatever
    // user it acts for.
    return new FolderContentService();
  }

  public static AdministrationService getAdministrationConsoleService(ServiceContext sc) {
    // The cast holds because the profile-service name always yields a DirectoryService, which
    // implements ExtendedUserProfileService.
    return new AdministrationService((ExtendedUserProfileService) getService(sc, EXTENDED_USER_PROFILE_SERVICE));
  }

  public static PageNavigationService getPageNavigationService(ServiceContext sc) {
    // Only the context's user name is passed on, not the context itself.
    return new PageNavigationServiceImpl(sc.getName());
  }

  public static DiscussionMetadataCoreService getDiscussionMetadataCoreService(ServiceContext sc) {
    return new DiscussionMetadataCoreServiceImpl(sc.getName());
  }

  public static ProcessDesignService getProcessDesignService(ServiceContext sc) {
    // Unlike the portal and forum services, this one receives the whole context.
    return new ProcessDesignService(sc);
  }

  public static ServiceManager getServiceManager() {
    return SERVICE_MANAGER;
  }

  public static LinksService getLinksService(ServiceContext sc) {
    // The context is ignored, as in getContentService.
    return new LinksServiceImpl();
  }
}
