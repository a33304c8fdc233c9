/*
 * Covers four things: service-account status, the system-administrator check, whether a group is
 * used by LDAP or SAML sign-in, and license parsing. setUp points security.home at a temporary
 * folder and writes ldap.properties and saml.properties, each naming one group UUID. It registers
 * LDAP and SAML configurations created from those files with ConfigurationFactory. It then
 * assembles a Spring context from the services, feature-toggle, inbound-authentication and
 * group-checker configurations, plus two extra beans, and refreshes it. Users are created through
 * DirectoryService with the administrator service context, and the beans under test come from the
 * context. tearDown closes the context and restores the home property.
 */
package com.torneno.security.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.InboundAuthenticationAdaptersSpringConfig;
import com.torneno.access.ServiceAccountMembershipCheck;
import com.torneno.common.config.AppianServicesSpringConfig;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.features.FeatureToggleSpringConfig;
import com.torneno.runtime.SystemAdminChecker;
import com.torneno.security.InboundAuthenticationJavaSpringConfig;
import com.torneno.security.SecurityConstants;
import com.torneno.security.authz.SystemRoleAeImpl;
import com.torneno.security.licensing.License;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.LdapConfiguration;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.content.FolderContentService;
import com.torneno.suiteapi.personalization.DirectoryService;
import com.torneno.suiteapi.personalization.UserProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Service-account status, the administrator gate and the authentication-group check through the
 * Spring context, on a throw-away home folder.
 */
public class InboundAuthTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  private String previousHome;
  private AnnotationConfigApplicationContext ctx;

  @Before
  public void setUp() throws Exception {
    previousHome = System.getProperty("security.home");
    // Set before the files are written and the configurations created, so both configurations take
    // the temporary folder as their home.
    System.setProperty("security.home", home.getRoot().getAbsolutePath());
    Path conf = Files.createDirectories(home.getRoot().toPath().resolve("conf"));
    Files.write(conf.resolve("ldap.properties"), "GroupUuid=ldap-group\n".getBytes(StandardCharsets.UTF_8));
    Files.write(conf.resolve("saml.properties"), "GroupUuid=saml-group\n".getBytes(StandardCharsets.UTF_8));
    // Both configurations are registered before the context is even created, so they are in place
    // when its beans are built.
    ConfigurationFactory.setConfiguration(LdapConfiguration.class, new LdapConfiguration());
    ConfigurationFactory.setConfiguration(SamlConfiguration.class, new SamlConfiguration());
    ctx = new AnnotationConfigApplicationContext();
    // Published before refresh rather than after, so the holder already points at this context
    // while its beans are being created.
    ApplicationContextHolder.setContext(ctx);
    ctx.register(AppianServicesSpringConfig.class, FeatureToggleSpringConfig.class,
        InboundAuthenticationAdaptersSpringConfig.class, InboundAuthenticationJavaSpringConfig.class,
        AuthGroupCheckerSpringConfig.class);
    // host stand-ins that the root context's platform configurations supply (SAML metadata, certificates)
    ctx.registerBean(AdminConsoleAuditLogger.class);
    ctx.registerBean(FolderContentService.class);
    // refresh creates the registered beans. The getBean calls in the tests depend on it having
    // run.
    ctx.refresh();
  }

  @After
  public void tearDown() {
    ctx.close();
    if (previousHome == null) {
      System.clearProperty("security.home");
    } else {
      System.setProperty("security.home", previousHome);
    }
  }

  /**
   * Creates a user with a fixed password and the given status through the administrator's
   * DirectoryService.
   */
  private static void createUser(DirectoryService admin, String username, int status) {
    UserProfile profile = new UserProfile();
    profile.setUsername(username);
    profile.setPassword("secret");
    profile.setStatus(status);
    admin.createUser(profile);
  }

  @Test
  public void serviceAccountStatusFollowsGroupAndActivity() throws Exception {
    DirectoryService admin = new DirectoryService(ServiceContextFactory.getAdministratorServiceContext());
    createUser(admin, "svc", UserProfile.STATUS_ACTIVE);
    createUser(admin, "gone", UserProfile.STATUS_INACTIVE);
    createUser(admin, "bob", UserProfile.STATUS_ACTIVE);
    // The group id of the service-account system role. Membership in it is what separates svc and
    // gone from bob.
    Long serviceAccounts = SystemRoleAeImpl.SERVICE_ACCOUNT.getGroupId();
    admin.addMemberUser("svc", serviceAccounts);
    admin.addMemberUser("gone", serviceAccounts);

    ServiceAccountMembershipCheck check = ctx.getBean(ServiceAccountMembershipCheck.class);
    // Looking up by username and by numeric user id gives the same status.
    assertEquals(ServiceAccountStatus.VALID, check.getServiceAccountStatus("svc"));
    assertEquals(ServiceAccountStatus.VALID, check.getServiceAccountStatus(admin.getUser("svc").getId()));
    // gone is in the group but inactive, bob is active but not in the group, and nobody does not
    // exist at all.
    assertEquals(ServiceAccountStatus.INACTIVE, check.getServiceAccountStatus("gone"));
    assertEquals(ServiceAccountStatus.NOT_A_SERVICE_ACCOUNT, check.getServiceAccountStatus("bob"));
    assertEquals(ServiceAccountStatus.INVALID, check.getServiceAccountStatus("nobody"));
  }

  @Test
  public void systemAdminCheckerPassesOnlyForTheAdministrator() {
    DirectoryService admin = new DirectoryService(ServiceContextFactory.getAdministratorServiceContext());
    createUser(admin, "bob", UserProfile.STATUS_ACTIVE);
    SystemAdminChecker checker = ctx.getBean(SystemAdminChecker.class);

    // runAs runs the check as the given user. For the administrator it returns without throwing.
    SpringSecurityContextHelper.runAs(SecurityConstants.ADMIN_USERNAME, () -> checker.check());
    try {
      // For bob, an ordinary user, the check throws the runtime exception caught below. Reaching
      // fail would mean he passed.
      SpringSecurityContextHelper.runAs("bob", () -> checker.check());
      fail("a user who is no administrator passed");
    } catch (AppianRuntimeException expected) {
      // refused
    }
  }

  @Test
  public void groupsOfLdapAndSamlSignInAreUsed() {
    AuthGroupChecker checker = ctx.getBean(AuthGroupChecker.class);
    // These UUIDs are the ones written to ldap.properties and saml.properties in setUp. Any other
    // UUID is reported as unused.
    assertTrue(checker.isGroupUsedByAuth("ldap-group"));
    assertTrue(checker.isGroupUsedByAuth("saml-group"));
    assertFalse(checker.isGroupUsedByAuth("other-group"));
  }

  @Test
  public void licenseParsesItsBase64Text() {
    // Fields are name:value pairs joined by commas. A piece without a colon, such as x86, stays
    // with the previous value, so the operating system reads back as "Linux,x86".
    String text = "hostnames:a b,operatingSystem:Linux,x86,maxUsers:10,perpetualUsers:unlimited,"
        + "timestampGenerated:1000,hash:abc";
    // parse takes the Base64 encoding of the text, not the text itself.
    License license = License.parse(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    // Host names are split on spaces, so "a b" gives a and b.
    assertArrayEquals(new String[] {"a", "b"}, license.getHostnames());
    assertEquals("Linux,x86", license.getOperatingSystem());
    assertEquals(Integer.valueOf(10), license.getMaxUsers());
    // The word "unlimited" is read as Integer.MAX_VALUE.
    assertEquals(Integer.valueOf(Integer.MAX_VALUE), license.getPerpetualUsers());
    // timestampGenerated is in milliseconds: 1000 gives a Date whose getTime is 1000.
    assertEquals(1000L, license.getTimestampGenerated().getTime());
    // The hash comes back as the UTF-8 bytes of its text.
    assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), license.getHash());
  }
}
