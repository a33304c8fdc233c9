/*
 * Runs after Spring has authenticated a user and created the session, and fills the HTTP session
 * with the legacy portal state: locale and time zone, permissions, role flags, bookmarks, favorite
 * groups, home page and a per-session JSON-RPC bridge. onAuthentication stores the profile under
 * "upfs", and the private initializeAppianSession reads it back and runs the setup steps in a
 * fixed order. Any exception in those steps becomes a false result, which onAuthentication turns
 * into a SessionAuthenticationException. On success the login attempt is recorded, CSRF tokens are
 * written to the response and one success event is published per request. Most steps are protected
 * so tests can override or call them on their own.
 */
package com.torneno.security.auth;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.GroupServiceJavaImpl;
import com.torneno.ag.InitializePersonalizationSession;
import com.torneno.ag.util.Utilities;
import com.torneno.ap2.DateTimeConfig;
import com.torneno.ap2.PortalActionsUtil;
import com.torneno.ap2.PortalCache;
import com.torneno.common.I18nSettingCalculator;
import com.torneno.common.I18nUtils;
import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.common.event.UserEvent;
import com.torneno.common.event.UserEventSource;
import com.torneno.globalization.CalendarUtils;
import com.torneno.ix.binding.UnresolvedException;
import com.torneno.process.common.presentation.JSONCallableObject;
import com.torneno.process.common.presentation.JSONClientFunctionsConfig;
import com.torneno.process.common.presentation.JSONFunction;
import com.torneno.process.common.presentation.JSONSerializerUtil;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.csrf.CsrfToken;
import com.torneno.security.csrf.CsrfTokenManager;
import com.torneno.services.ProcessKougarServiceConfig;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suiteapi.administration.AdminConsolePermissions;
import com.torneno.suiteapi.administration.AdministrationService;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.Identity;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.forums.DiscussionMetadataCoreService;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.personalization.UserService;
import com.torneno.suiteapi.portal.LoginData;
import com.torneno.suiteapi.portal.PageInfo;
import com.torneno.suiteapi.portal.PageNavigationService;
import com.torneno.suiteapi.portal.portlets.links.LinkType;
import com.torneno.suiteapi.portal.portlets.links.LinksService;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.google.common.annotations.VisibleForTesting;
import com.metaparadigm.jsonrpc.JSONRPCBridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

/**
 * <p>
 * After a successful authentication in a mixed Spring/legacy environment we
 * need to have all the legacy start, but we need to first respect the work done
 * by the Spring portion of things. To do this we rely on a Spring
 * SessionAuthenticationStrategy to initialize all the Appian sessions after the
 * new session has been created and the user successfully authenticated.
 * </p>
 */
public class AppianPortalSessionAuthenticationStrategy implements SessionAuthenticationStrategy {
  
  private static final Logger LOG = Logger.getLogger(AppianPortalSessionAuthenticationStrategy.class);
  /**
   * Upper bound on how many bookmarks initializeBookmarks loads into the session in its single
   * page request starting at offset 0.
   */
  public static final int BOOKMARK_BATCH_SIZE = 1000;
  public static final String LOW_BANDWIDTH = "lbw";
  public static final String LOW_BANDWIDTH_ON = "on";
  /**
   * Stored as the string "-1" under "portal.home" when the home page cannot be looked up for the
   * user.
   */
  public static final Long NO_HOMEPAGE_PERMISSIONS = -1L;
  /**
   * Request attribute that marks the success event as already published, so a second run of this
   * strategy in the same request does not publish it again.
   */
  public static final String ALREADY_PUBLISHED_KEY = "ALREADY_PUBLISHED";
  private final AppianAuthenticationEventPublisher eventPublisher;

  /**
   * Fails at construction with a NullPointerException if no publisher is given, rather than later
   * at publish time.
   */
  public AppianPortalSessionAuthenticationStrategy(AppianAuthenticationEventPublisher eventPublisher) {
    this.eventPublisher = Objects.requireNonNull(eventPublisher);
  }

  public AppianPortalSessionAuthenticationStrategy() {
    // The no-argument form builds its own publisher, so callers that do not inject one still
    // publish success events.
    this(new AppianAuthenticationEventPublisher());
  }

  @Override
  public void onAuthentication(Authentication authentication, HttpServletRequest request, HttpServletResponse response)
      throws SessionAuthenticationException {
    // The principal must be an AppianUserDetails; any other principal type fails here with a
    // ClassCastException.
    AppianUserDetails userDetails = (AppianUserDetails) authentication.getPrincipal();
    UserProfile userProfile = userDetails.getUserProfile();
    boolean success = initializeAppianSession(userProfile, request, response);

    // A false result means some setup step threw and was logged; throwing here stops Spring from
    // completing the login with a partly initialized session.
    if (!success) {
      throw new SessionAuthenticationException("An error occurred while trying to initialize the session for " + authentication.getName());
    }
    // The event is published only after the whole session setup has succeeded.
    publishSuccess(authentication, request);
  }

  private void publishSuccess(Authentication authentication, HttpServletRequest request) {
    // Request attributes last for one request only, so this check removes duplicates within a
    // request while a later login still publishes its own event.
    if (request.getAttribute(ALREADY_PUBLISHED_KEY) == null) {
      eventPublisher.publishApplicationEvent(new AppianAuthenticationSuccessEvent(authentication));
      request.setAttribute(ALREADY_PUBLISHED_KEY, true);
    }
  }

  private void addCsrfTokenCookies(HttpServletRequest request, HttpServletResponse response) {
    // getSession(false) returns the existing session; this method is only called after
    // initializeAppianSession has created one.
    HttpSession session = request.getSession(false);

    // New tokens are made only when the response lacks either of the two token headers; resetting
    // first discards any earlier pair, so both tokens come from the same reset.
    if (!response.containsHeader("__appianCsrfToken") || !response.containsHeader("__appianMultipartCsrfToken")) {
      CsrfTokenManager.resetTokens(session);
      CsrfToken csrfToken = CsrfTokenManager.get(session).generateToken(request);
      CsrfToken csrfMultipartToken = CsrfTokenManager.get(session).generateMultipartToken(request);

      CsrfTokenManager.storeCsrfTokenInResponse(request, response, "__appianCsrfToken", csrfToken.toString());
      CsrfTokenManager.storeCsrfTokenInResponse(request, response, "__appianMultipartCsrfToken", csrfMultipartToken.toString());
    }
  }

  /**
   * Start up the complete Appian session. Loads the user's profile, bookmarks,
   * forum permissions, and anything else needed.
   * 
   * <p>
   * Sets up Locale and Login counter as well as synching this user's session
   * with each back-end, so that the Appian engine knows about this as well.
   * </p>
   */
  public boolean initializeAppianSession(UserProfile userProfile, HttpServletRequest request, HttpServletResponse response) {
    HttpSession httpSession = request.getSession();
    // The private overload reads the current user back from this "upfs" attribute, so it must be
    // set before that call.
    httpSession.setAttribute("upfs", userProfile);
    boolean success = initializeAppianSession(request);

    // The login attempt is recorded and CSRF tokens issued only when every setup step succeeded.
    if (success) {
      recordSuccessfulLoginAttempt(userProfile.getUsername());
      addCsrfTokenCookies(request, response);
    }

    return success;
  }

  protected void recordSuccessfulLoginAttempt(String username) {
    // Uses the administrator service context instead of the user's own context, and passes true as
    // the success flag of the attempt.
    ServiceContext admSC = ServiceLocator.getAdministratorServiceContext();
    UserService userService = ServiceLocator.getUserService(admSC);
    userService.loginAttempt(username, true);
  }

  /**
   * Any exception from any step is caught, logged and reported as false; attributes already
   * written by earlier steps stay in the session.
   */
  private boolean initializeAppianSession(HttpServletRequest request) {
    try {
      HttpSession httpSession = request.getSession();
      // If "upfs" is missing, getUsername throws a NullPointerException, which the catch below
      // turns into a false result.
      UserProfile currentUser = (UserProfile) httpSession.getAttribute("upfs");
      String username = currentUser.getUsername();
      // Clear the cached group entry for this user
      GroupServiceJavaImpl.clearCacheEntry(username);

      // Locale, time zone, calendar and display formats go into the session before the services
      // are fetched.
      initI18n(request);

      // Get the referenced objects
      ServiceContext serviceContext = WebServiceContextFactory.getServiceContext(request);
      PageNavigationService pageNavigationService = ServiceLocator.getPageNavigationService(serviceContext);
      UserService userService = ServiceLocator.getUserService(serviceContext);
      GroupService groupService = ServiceLocator.getGroupService(serviceContext);
      DiscussionMetadataCoreService metadataCoreService = ServiceLocator.getDiscussionMetadataCoreService(serviceContext);
      LinksService linksService = ServiceLocator.getLinksService(serviceContext);
      AdministrationService administrationConsoleService = ServiceLocator.getAdministrationConsoleService(serviceContext);

      // Setup application permissions
      setProcessApplicationPermissions(httpSession, serviceContext);
      setLinkTypes(httpSession, linksService);

      // Activate the user session in each process server
      Utilities.ActivatedGroups activatedGroups = Utilities.activateUserSessionsInProcessServers(serviceContext, currentUser);
      // If the forums service does not know the user yet, this step registers the user there
      // before reading permissions.
      initForumApplicationPermissions(httpSession, username, metadataCoreService);
      Long adminGroup = getAdminGroup(httpSession);
      // The member and admin group ids returned by the process-server activation drive the
      // designer, quick-app creator, portlet sharing and portal admin flags below.
      Long[] memGroupIds = activatedGroups.getMemGroupIds();
      Long[] admGroupIds = activatedGroups.getAdminGroupIds();
      decideIfUsersCanSharePortlets(httpSession, serviceContext, memGroupIds);
      checkIfUserIsAdmin(httpSession, currentUser);
      checkAndRecordIfUserIsDesigner(httpSession, memGroupIds);
      checkAndRecordIfUserIsQuickAppCreator(httpSession, memGroupIds);
      checkIfUserIsPortalAdmin(httpSession, memGroupIds, admGroupIds, adminGroup);
      clearPortalCache(httpSession);
      // Personalization setup runs after the portal cache has been cleared and before the
      // collaboration admin check.
      InitializePersonalizationSession.initialize(request, userService);
      checkIfUserIsCollabAdmin(httpSession, serviceContext);
      initializeBookmarks(httpSession, pageNavigationService);
      // Stored as a map keyed by group id, see getFavGroups.
      httpSession.setAttribute("favoriteGroups", getFavGroups(groupService));
      setLowBandwidthOption(httpSession, request);
      setAdminConsoleAccess(httpSession, administrationConsoleService);
      setupHomePage(httpSession, pageNavigationService);
      setupJsonRpcBridge(httpSession, serviceContext);
      userEventOnLogin(httpSession, serviceContext);
      setSamlSessionIndex(httpSession, request);
      setSamlNameQualifier(httpSession, request);
    } catch (Exception e) {
      LOG.error(e, e);
      return false;
    }

    return true;
  }
  
  private void checkAndRecordIfUserIsDesigner(HttpSession session, Long[] memGroupIds)
      throws UnresolvedException {
    // Arrays.asList on a Long array with a boxed long uses equals, so group ids are matched by
    // value, not by reference.
    boolean designer = Arrays.asList(memGroupIds).contains(designerGroupId());
    session.setAttribute("designer", designer);
  }

  /**
   * getGroupId may throw UnresolvedException, which propagates and makes the whole session setup
   * fail.
   */
  private long designerGroupId() throws UnresolvedException {
    return SystemRole.DESIGNER.getGroupId();
  }
  
  private void checkAndRecordIfUserIsQuickAppCreator(HttpSession session, Long[] memGroupIds)
      throws UnresolvedException {
    // Same value-based membership test as the designer check, against the quick-app creator group
    // id.
    boolean quickAppsCreator = Arrays.asList(memGroupIds).contains(quickAppCreatorGroupId());
    session.setAttribute("quickAppsCreator", quickAppsCreator);
  }

  private long quickAppCreatorGroupId() throws UnresolvedException {
    return SystemRole.QUICK_APP_CREATOR.getGroupId();
  }
  
  @VisibleForTesting
  protected void clearPortalCache(HttpSession httpSession) {
    // clear the page url cache
    PortalCache cache = PortalActionsUtil.getPortalCache(httpSession);
    cache.clear();
  }

  @VisibleForTesting
  protected void checkIfUserIsPortalAdmin(HttpSession httpSession, Long[] memGroupIds, Long[] admGroupIds, Long adminGroup) {
    // ArrayUtils.contains uses equals; for example adminGroup 5, member ids {3} and admin ids {5}
    // give true because the second test matches.
    Boolean isPortalAdmin = ArrayUtils.contains(memGroupIds, adminGroup) || ArrayUtils.contains(admGroupIds, adminGroup);
    httpSession.setAttribute("isPortalAdmin", isPortalAdmin);
  }

  
  @VisibleForTesting
  protected void userEventOnLogin(HttpSession httpSession, ServiceContext serviceContext) {
    // The event carries the session's "session.uuid" attribute, which is null if that attribute
    // was never set.
    UserEvent userEvent = new UserEvent(serviceContext, (String) httpSession.getAttribute("session.uuid"));
    UserEventSource.getInstance().onLogin(userEvent);
  }

  @VisibleForTesting
  protected void checkIfUserIsCollabAdmin(HttpSession httpSession, ServiceContext serviceContext) {
    // The service is looked up by name and cast; a different implementation registered under that
    // name fails with a ClassCastException.
    ExtendedGroupService extendedGroupService = (ExtendedGroupService) ServiceLocator.getService(serviceContext, "personalization-extended-group-service");
    // The one collaboration admin result drives both the "isAdmin" and "isDocumentAdmin" flags.
    boolean isCAdmin = extendedGroupService.isUserCollabAdmin();
    httpSession.setAttribute("isAdmin", new Boolean(isCAdmin));
    httpSession.setAttribute("isDocumentAdmin", new Boolean(isCAdmin));
  }

  @VisibleForTesting
  protected void setupJsonRpcBridge(HttpSession httpSession, ServiceContext serviceContext) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
    // Create and initialize a non global-shared JSONRPCBridge object.
    JSONRPCBridge bridge = new JSONRPCBridge(false);
    JSONSerializerUtil.registerSerializers(bridge, serviceContext);
    // Attributes whose value is null are left out of the JSON that the bridge marshals.
    bridge.getSerializer().setMarshallNullAttributes(false);
    bridge.setDebug(false);

    // Register the configured JSON callable objects
    JSONClientFunctionsConfig config = (JSONClientFunctionsConfig) ConfigObjectRepository.getConfigObject(JSONClientFunctionsConfig.class);

    for (JSONFunction function : config.getFunctions()) {
      // Every configured class needs a public constructor taking HttpSession; without one
      // getConstructor throws NoSuchMethodException and the login setup fails.
      Constructor<? extends JSONCallableObject> constructor = function.getJavaClass().getConstructor(HttpSession.class);
      // Each instance is bound to this user's session and registered under the function's
      // configured name.
      bridge.registerObject(function.getName(), constructor.newInstance(httpSession));
    }

    // Store the session's bridge in the user's session
    httpSession.setAttribute("JSONRPCBridge", bridge);
  }

  @VisibleForTesting
  protected void setupHomePage(HttpSession httpSession, PageNavigationService pageNavigationService) {
    try {
      // Add the user's ID for the homepage
      int homePageId = pageNavigationService.getHomePage().getId().intValue();
      httpSession.setAttribute("portal.home", Integer.toString(homePageId));
    } catch (Exception e) {
      // Users without a home page still log in; the "-1" marks the missing permission.
      httpSession.setAttribute("portal.home", NO_HOMEPAGE_PERMISSIONS.toString());
    }
  }

  @VisibleForTesting
  protected void setAdminConsoleAccess(HttpSession httpSession, AdministrationService administrationService) {
    // Set if Admin Console can be viewed
    AdminConsolePermissions permissions = administrationService.getPermissionsForAdminConsole();
    boolean hasAcAccess = permissions.isView();
    // Only the view permission is checked; other admin console permissions are not stored here.
    httpSession.setAttribute("acAccess", new Boolean(hasAcAccess));
  }

  @VisibleForTesting
  protected void setLowBandwidthOption(HttpSession httpSession, HttpServletRequest request) {
    String lowBandwidth = request.getParameter(LOW_BANDWIDTH);

    // Only the exact value "on" sets the attribute; any other value or a missing parameter leaves
    // the session as it was.
    if (LOW_BANDWIDTH_ON.equals(lowBandwidth)) {
      httpSession.setAttribute("apf.lowband", LOW_BANDWIDTH_ON);
    }
  }

  @VisibleForTesting
  protected Map getFavGroups(GroupService groupService) {
    // Put the favorite groups into the session
    Map favGroups = new HashMap();
    // The map works as a set: each group id maps to TRUE, and no groups give an empty map.
    Long[] groupIds = groupService.getMyGroupIds();

    for (int x = 0; x < groupIds.length; x++) {
      favGroups.put(groupIds[x], Boolean.TRUE);
    }

    return favGroups;
  }

  @VisibleForTesting
  protected void initializeBookmarks(HttpSession httpSession, PageNavigationService pageNavigationService) {
    // Get the bookmarks and store them in the session
    LoginData loginData = pageNavigationService.getLoginData(0, BOOKMARK_BATCH_SIZE, PageInfo.SORT_BY_DATE_CREATED, Constants.SORT_ORDER_ASCENDING);

    // clean up if invalid page references exist
    if (loginData.getInvalidPageReferencesExist()) {
      // The bookmarks below are still read from the login data fetched before this cleanup.
      pageNavigationService.cleanUpPageReferences();
    }

    PageInfo[] pageInfos = (PageInfo[]) loginData.getBookmarks().getResults();
    // store it as an identity so that the rest of the page knows how to use it.
    List bookmarks = new ArrayList();

    for (int x = 0; x < pageInfos.length; x++) {
      PageInfo pageInfo = pageInfos[x];
      // Only the page id and name are copied into each Identity.
      Identity identity = new Identity();
      identity.setId(pageInfo.getId());
      identity.setName(pageInfo.getName());
      bookmarks.add(identity);
    }

    httpSession.setAttribute("bookmarks", bookmarks);
  }

  @VisibleForTesting
  protected void checkIfUserIsAdmin(HttpSession httpSession, UserProfile currentUser) {
    // Is the user System Admin?
    String sysAdminKey = "isSystemAdmin";
    Long sysAdminType = UserProfile.USER_TYPE_SYS_ADMIN;
    // Compares the int values of the two type ids; a null type id on the profile throws a
    // NullPointerException.
    httpSession.setAttribute(sysAdminKey, new Boolean((sysAdminType.intValue() == currentUser.getUserTypeId().intValue())));
  }

  @VisibleForTesting
  protected void decideIfUsersCanSharePortlets(HttpSession httpSession, ServiceContext serviceContext, Long[] memGroupIds) throws UnresolvedException {
    // Decide if the users can share portlets
    Boolean isDesigner = ArrayUtils.contains(memGroupIds, SystemRole.DESIGNER.getGroupId());
    httpSession.setAttribute("canSharePortlets", isDesigner);
  }

  @VisibleForTesting
  protected Long getAdminGroup(HttpSession httpSession) {
    // Use the configured admin group, falling back to the default portal admin group
    Long adminGroup = (Long) httpSession.getServletContext().getAttribute("adminGroupId");

    if (adminGroup == null) {
      adminGroup = com.torneno.ap2.Constants.PORTAL_ADMIN_GROUP_ID;
    }

    return adminGroup;
  }

  @VisibleForTesting
  protected void setProcessApplicationPermissions(HttpSession httpSession, ServiceContext serviceContext) {
    ProcessKougarServiceConfig kougarConfig = ProcessKougarServiceConfig.getConfig();

    // When the configuration denies access, "processAppPerms" is not set at all.
    if (kougarConfig.canAccess(serviceContext)) {
      httpSession.setAttribute("processAppPerms", ServiceLocator.getProcessDesignService(serviceContext).getPermissionsForProcessApplication());
    }
  }

  /**
   * Set Link Types as Session Attribute.
   */
  @VisibleForTesting
  protected void setLinkTypes(HttpSession httpSession, LinksService linksService) {
    LinkType[] linkTypes = (LinkType[]) httpSession.getAttribute("portal.portlets.links.LINK_TYPES");

    // Link types are fetched once per session; a later login in the same session reuses the array
    // already stored.
    if (null == linkTypes) {
      linkTypes = linksService.getLinkTypes();
      httpSession.setAttribute("portal.portlets.links.LINK_TYPES", linkTypes);
    }
  }

  @VisibleForTesting
  protected void initForumApplicationPermissions(HttpSession httpSession, String username, DiscussionMetadataCoreService discussionMetadataCoreService) {
    boolean[] forumApplicationPermissions;

    // If the second call after notifyUserCreation also throws, that exception propagates and the
    // session setup fails.
    try {
      // try to get anything -- this will throw an exception if the user is not found
      forumApplicationPermissions = discussionMetadataCoreService.getApplicationPermissions();
    } catch (InvalidUserException e) {
      // notify the forums service about a new user
      discussionMetadataCoreService.notifyUserCreation(username);
      // now get the permissions, as before
      forumApplicationPermissions = discussionMetadataCoreService.getApplicationPermissions();
    }

    httpSession.setAttribute("forumperm", forumApplicationPermissions);
  }

  @VisibleForTesting
  protected void initI18n(HttpServletRequest request) throws Exception {
    HttpSession httpSession = request.getSession();
    I18nSettingCalculator i18nCalculator = new I18nSettingCalculator();

    // Locale
    Locale locale = i18nCalculator.getPreferredLocale(request);
    // Config.set stores the locale in the session scope read by JSTL fmt tags, so formatted output
    // follows the user's preferred locale.
    Config.set(httpSession, Config.FMT_LOCALE, locale);
    httpSession.setAttribute("LOCALE_RENDERING_DIRECTION", I18nUtils.getDirectionality(locale));

    // If this stuff isn't set, set it up
    if (httpSession.getAttribute("siteLocaleSettings") == null ||
        httpSession.getAttribute("enabledLocalesStrings") == null ||
        httpSession.getAttribute("enabledLocales") == null) {
      I18nUtils.addEnabledLocalesToSession(httpSession);
    }

    I18nUtils.addDisplayFormatsToSession(httpSession);

    // The preferred time zone is likewise stored for JSTL fmt tags.
    TimeZone timeZone = i18nCalculator.getPreferredTimeZone(request);
    Config.set(httpSession, Config.FMT_TIME_ZONE, timeZone);

    String timeZoneLabel = "";
    // The short label is computed for the login moment, so a daylight-saving abbreviation reflects
    // that time; when the label is disabled neither attribute is set.
    if (DateTimeConfig.DISPLAY_TIMEZONE_LABEL) {
      timeZoneLabel = CalendarUtils.getTimeZoneLabel(timeZone, locale, new Timestamp(System.currentTimeMillis()), TimeZone.SHORT);
      httpSession.setAttribute("timezoneDisplay", timeZoneLabel);
      httpSession.setAttribute("gridTimezoneDisplay", timeZoneLabel);
    }

    String calendarID = i18nCalculator.getPreferredCalendarID(request);
    // Stores the preferred calendar id under "currentEnabledCalendarID".
    httpSession.setAttribute("currentEnabledCalendarID", calendarID);

    I18nUtils.setTimePickerOptionsInSession(httpSession);
  }

  @VisibleForTesting
  protected void setSamlSessionIndex(HttpSession httpSession, HttpServletRequest request) {
    // Copies the SAML session index from the request; under the servlet API a null value removes
    // any earlier session attribute.
    httpSession.setAttribute("SAML-SESSION-INDEX-KEY", request.getAttribute("SAML-SESSION-INDEX-KEY"));
  }

  @VisibleForTesting
  protected void setSamlNameQualifier(HttpSession httpSession, HttpServletRequest request) {
    // Same copy for the SAML name qualifier; a null request value removes the session attribute.
    httpSession.setAttribute("SAML-NAME-QUALIFIER-KEY", request.getAttribute("SAML-NAME-QUALIFIER-KEY"));
  }
}
