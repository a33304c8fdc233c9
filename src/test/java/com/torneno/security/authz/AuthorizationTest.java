/*
 * Tests authorization end to end in a real Spring context built over a temporary security.home: an
 * interceptor from the provider wrapped around a proxy, the group-to-role CSV mapping, the role
 * check on the OIDC settings DAO, and the Struts forbidden action. Each test signs a user in by
 * placing an authentication token in SecurityContextHolder. It then checks both the call's outcome
 * and the authorization events captured from the audit logger. setUp runs in a fixed order: set
 * the home property, build and publish the context, attach the appender, then create alice and
 * bob, of whom only alice joins the app-user group. tearDown undoes each of these steps.
 */
package com.torneno.security.authz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.common.config.AppianServicesSpringConfig;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.features.FeatureToggleSpringConfig;
import com.torneno.security.SecurityConstants;
import com.torneno.security.SecuritySpringConfig;
import com.torneno.security.auth.oidc.persistence.entities.OidcConfigurationPersistenceSpringConfig;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsCfgDao;
import com.torneno.security.user.service.GroupLandingPageService;
import com.torneno.services.AuthorizationInterceptorProvider;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.personalization.DirectoryService;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.security.persistence.csv.RoleDaoCsvImpl;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.apache.struts.action.ActionServlet;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Authorization through the context: the interceptors that the provider builds (role-to-action
 * CSV), @RequiresRole on the OIDC settings DAO, and the Forbidden Struts action.
 */
public class AuthorizationTest {
  /**
   * A fresh directory per test becomes security.home, so files written under it do not carry over
   * to the next test.
   */
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  /**
   * The value of security.home before the test, so tearDown can restore it, or clear it when it
   * was unset.
   */
  private String previousHome;
  private AnnotationConfigApplicationContext ctx;
  /**
   * Authorization events in arrival order; tests read the last entry to see the most recent
   * decision.
   */
  private final List<AuthorizationEventMetadata> audit = new ArrayList<>();
  /**
   * Every message logged to the authorization audit logger must be an AuthorizationEventMetadata,
   * because append casts it and would throw for anything else.
   */
  private final AppenderSkeleton auditAppender = new AppenderSkeleton() {
    @Override
    protected void append(LoggingEvent event) {
      audit.add((AuthorizationEventMetadata) event.getMessage());
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
      // No layout is needed because the message object itself is kept rather than formatted.
      return false;
    }
  };

  @Before
  public void setUp() throws Exception {
    previousHome = System.getProperty("security.home");
    // Set before the context is built, so any bean that reads security.home during startup gets
    // the temporary folder.
    System.setProperty("security.home", home.getRoot().getAbsolutePath());
    ctx = new AnnotationConfigApplicationContext(AppianServicesSpringConfig.class, FeatureToggleSpringConfig.class,
        SecuritySpringConfig.class, OidcConfigurationPersistenceSpringConfig.class);
    // Publishes the context statically, so code that looks beans up through
    // ApplicationContextHolder rather than by injection uses this test's context.
    ApplicationContextHolder.setContext(ctx);
    Logger.getLogger(AuthorizationEventLogger.AUTHZ_AUDIT_LOG_NAME).addAppender(auditAppender);
    DirectoryService admin = new DirectoryService(ServiceContextFactory.getAdministratorServiceContext());
    for (String username : new String[] {"alice", "bob"}) {
      UserProfile user = new UserProfile();
      user.setUsername(username);
      user.setPassword("secret");
      admin.createUser(user);
    }
    // ensureGroupsExist returns a map keyed by group UUID, and the app-user UUID picks out the
    // group whose id alice joins. bob stays in no group, which is why he is the refused user
    // below.
    Long appUsers = ctx.getBean(com.torneno.security.user.service.GroupService.class)
        .ensureGroupsExist(SystemRole.APP_USER.getGroupUuid()).get(SystemRole.APP_USER.getGroupUuid()).getId();
    admin.addMemberUser("alice", appUsers);
  }

  @After
  public void tearDown() {
    // The appender is detached and the thread's authentication cleared before the context closes,
    // so nothing from this test reaches the next one.
    Logger.getLogger(AuthorizationEventLogger.AUTHZ_AUDIT_LOG_NAME).removeAppender(auditAppender);
    SecurityContextHolder.clearContext();
    ctx.close();
    if (previousHome == null) {
      System.clearProperty("security.home");
    } else {
      System.setProperty("security.home", previousHome);
    }
  }

  /**
   * Skips the password check: it loads the user's details and installs a token with their
   * authorities and a null credential. The interceptor and the DAO read the current user from
   * SecurityContextHolder.
   */
  private void signIn(String username) {
    UserDetails details = ctx.getBean(AppianUserDetailsService.class).loadUserByUsername(username);
    SecurityContextHolder.getContext().setAuthentication(
        new UsernamePasswordAuthenticationToken(details, null, details.getAuthorities()));
  }

  @Test
  public void interceptorLetsAdministratorAndMappedRoleThroughAndRefusesOthers() {
    MethodInterceptor interceptor = ctx.getBean(AuthorizationInterceptorProvider.class)
        .get("service", GroupLandingPageService.class);
    // The authorization interceptor comes first in the chain. The second advice returns a fixed
    // list without calling proceed, so no real service is needed, and getting "/landing" back
    // proves the check let the call through.
    ProxyFactory factory = new ProxyFactory();
    factory.addInterface(GroupLandingPageService.class);
    factory.addAdvice(interceptor);
    factory.addAdvice((MethodInterceptor) invocation -> Collections.singletonList("/landing"));
    GroupLandingPageService service = (GroupLandingPageService) factory.getProxy();

    // The administrator passes, and alice passes through the app-user role she gets from her
    // group. bob has no group and is refused.
    signIn(SecurityConstants.ADMIN_USERNAME);
    assertEquals(Collections.singletonList("/landing"), service.getUrlsForGroups(Collections.emptySet()));
    signIn("alice");
    assertEquals(Collections.singletonList("/landing"), service.getUrlsForGroups(Collections.emptySet()));

    signIn("bob");
    assertRefused(() -> service.getUrlsForGroups(Collections.emptySet()));
    // The refusal is logged with bob's name, an action name made of the interface's fully
    // qualified name, a dot and the method name, and the DENIED outcome.
    AuthorizationEventMetadata last = audit.get(audit.size() - 1);
    assertEquals("bob", last.getUsername());
    assertEquals(GroupLandingPageService.class.getName() + ".getUrlsForGroups", last.getActionName());
    assertEquals(AuthorizationEventMetadata.DENIED, last.getOutcome());
  }

  @Test
  public void groupToRoleCsvGivesTheRolesOfTheDirectory() {
    // Because alice's only group is app-user, mapping her member group UUIDs through the CSV DAO
    // gives exactly that one role. The second assertion shows that the roles carried by her user
    // details agree with that mapping.
    AppianUserDetails alice = (AppianUserDetails) ctx.getBean(AppianUserDetailsService.class).loadUserByUsername("alice");
    Set<String> roles = new RoleDaoCsvImpl().getRolesForGroupUuids(alice.getMemberGroupUuids()).stream()
        .map(Role::getName).collect(Collectors.toSet());
    assertEquals(Collections.singleton(SystemRole.APP_USER.getName()), roles);
    assertEquals(roles, alice.getRoles());
  }

  @Test
  public void oidcSettingsDaoIsRefusedToNonAdministrators() {
    OidcSettingsCfgDao dao = ctx.getBean(OidcSettingsCfgDao.class);
    signIn("alice");
    // alice is refused even though she holds the app-user role.
    assertRefused(dao::getAll);
    signIn(SecurityConstants.ADMIN_USERNAME);
    // The administrator's read runs inside a transaction from the context's transaction manager.
    // Nothing was saved in this test, so the list is empty.
    assertTrue(new TransactionTemplate(ctx.getBean(PlatformTransactionManager.class))
        .execute(status -> dao.getAll()).isEmpty());
  }

  @Test
  public void forbiddenActionAnswers403AndLogsTheUri() throws Exception {
    signIn("bob");
    // A real Struts ActionServlet is initialized over a mock servlet context whose resources
    // resolve under the "webapp" base path.
    MockServletContext servletContext = new MockServletContext("webapp", new DefaultResourceLoader());
    MockServletConfig config = new MockServletConfig(servletContext, "action");
    ActionServlet servlet = new ActionServlet();
    servlet.init(config);
    MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/authz/forbidden.do");
    // MockHttpServletRequest does not derive the servlet path from the URI, so it is set here;
    // Struts picks the action from it.
    request.setServletPath("/authz/forbidden.do");
    // The refused URI travels in this request attribute. The action logs it as "refused (original:
    // request URI)", which is the form asserted below.
    request.setAttribute("appian.authz.ForbiddenUri", "/admin/settings");
    MockHttpServletResponse response = new MockHttpServletResponse();

    servlet.service(request, response);
    servlet.destroy();

    assertEquals(403, response.getStatus());
    AuthorizationEventMetadata last = audit.get(audit.size() - 1);
    assertEquals("bob", last.getUsername());
    assertEquals("/admin/settings (original: /authz/forbidden.do)", last.getActionName());
    assertEquals(AuthorizationEventMetadata.DENIED, last.getOutcome());
  }

  /**
   * The call must throw AppianRuntimeException caused by AuthorizationException. A call that
   * returns normally fails with "not refused", and any other exception propagates and errors the
   * test.
   */
  private static void assertRefused(Runnable call) {
    try {
      call.run();
      fail("not refused");
    } catch (AppianRuntimeException e) {
      assertTrue(e.getCause() instanceof AuthorizationException);
    }
  }
}
