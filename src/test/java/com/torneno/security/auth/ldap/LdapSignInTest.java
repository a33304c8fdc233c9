/*
 * Tests sign-in against an in-memory LDAP directory that LdapTestDirectory starts on a free port,
 * with LDAP enabled and bind-as-user set in the temporary home's conf/ldap.properties. start
 * brings up the directory, writes that file and registers an LdapConfiguration created from it. It
 * then builds a lazy Spring context around the LDAP wrapper and a CompositeAuthenticator that
 * holds only that wrapper. Finally it creates a local user alice whose password the directory does
 * not know. The tests sign in through the composite, change single LDAP settings on the context's
 * configuration and reset them in finally blocks, and call the configuration-test function by name
 * through CallFunction. stop closes the context, shuts down the directory and restores the home
 * property.
 */
package com.torneno.security.auth.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.torneno.example.CallFunction;
import com.torneno.ag.security.PasswordConfig;
import com.torneno.common.config.AppianServicesSpringConfig;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.core.expr.ExpressionEngineSpringConfig;
import com.torneno.core.expr.portable.Type;
import com.torneno.security.auth.CompositeAuthenticator;
import com.torneno.security.auth.ConditionalAuthenticatorWrapper;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.LdapConfiguration;
import com.torneno.suite.cfg.LdapConfiguration.LdapProperty;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.personalization.DirectoryService;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.torneno.util.BundleUtils;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * LDAP sign-in against the in-process LdapTestDirectory, with LDAP switched
 * on in the test home's conf/ldap.properties.
 */
public class LdapSignInTest {
  /**
   * This is a class rule because the folder must outlive every test that shares the one context.
   */
  @ClassRule
  public static TemporaryFolder home = new TemporaryFolder();

  private static String previousHome;
  private static InMemoryDirectoryServer directory;
  private static AnnotationConfigApplicationContext ctx;
  /**
   * The running directory's URL with its real port. It is built once in start and reused both as
   * ServerUrl and for the configuration-test function.
   */
  private static String goodUrl;

  /** The beans AppianAuthenticationSpringConfig adds around the LDAP wrapper (not built yet), lazy as there. */
  @Configuration
  @Lazy
  @Import({LdapSpringConfig.class, AppianServicesSpringConfig.class, EncryptionSpringConfig.class, ExpressionEngineSpringConfig.class})
  static class Config {
    @Bean
    public PasswordConfig passwordConfig() {
      return new PasswordConfig();
    }

    @Bean
    public CompositeAuthenticator compositeAuthenticator(ConditionalAuthenticatorWrapper ldapAuthenticatorWrapper) {
      // The composite gets only the LDAP wrapper. The tests show that a local password is not
      // accepted through it.
      return new CompositeAuthenticator(ImmutableList.of(ldapAuthenticatorWrapper));
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the server pick any free port, and url reads the chosen port back.
    directory = LdapTestDirectory.start(0);
    goodUrl = LdapTestDirectory.url(directory);

    previousHome = System.getProperty("security.home");
    System.setProperty("security.home", home.getRoot().getAbsolutePath());
    File conf = home.newFolder("conf");
    // {0} takes the username, so with BindAsUser on, alice binds as uid=alice,ou=people using the
    // password she entered.
    Files.write(new File(conf, "ldap.properties").toPath(),
        ("Enabled=true\nServerUrl=" + goodUrl + "\nBindAsUser=true\nUserDnPattern=uid={0},ou=people\n").getBytes(StandardCharsets.ISO_8859_1));
    // Registered before the context is built, so the LDAP beans pick up the configuration read
    // from this file.
    ConfigurationFactory.setConfiguration(LdapConfiguration.class, new LdapConfiguration());

    ctx = new AnnotationConfigApplicationContext(Config.class);
    ApplicationContextHolder.setContext(ctx);
    UserProfile alice = new UserProfile();
    alice.setUsername("alice");
    alice.setPassword("a-local-password");
    // alice's local password differs from her directory one, so the tests can tell which password
    // was actually checked.
    new DirectoryService(ServiceContextFactory.getAdministratorServiceContext()).createUser(alice);
  }

  @AfterClass
  public static void stop() {
    ctx.close();
    directory.shutDown(true);
    if (previousHome == null) {
      System.clearProperty("security.home");
    } else {
      System.setProperty("security.home", previousHome);
    }
  }

  private static AppianUserDetails signIn(String username, String password) throws Exception {
    // A rejected password surfaces as a BadCredentialsException, which refused turns into true.
    return ctx.getBean(CompositeAuthenticator.class).authenticateUser(new UsernamePasswordAuthenticationToken(username, password));
  }

  /**
   * Any other exception propagates and fails the test.
   */
  private static boolean refused(String username, String password) throws Exception {
    try {
      signIn(username, password);
      return false;
    } catch (BadCredentialsException e) {
      return true;
    }
  }

  @Test
  public void directoryUserSignsInWithTheDirectoryPasswordOnly() throws Exception {
    AppianUserDetails alice = signIn("alice", "alice-secret");
    assertEquals("alice", alice.getUsername());
    // The details record that the internal provider did not authenticate her.
    assertFalse(alice.isAuthenticatedByAppianInternalProvider());
    // The local password is refused: only the directory password counts.
    assertTrue(refused("alice", "a-local-password"));
  }

  @Test
  public void directoryUserSignsInWithBindAsAdministratorAndSearch() throws Exception {
    LdapConfiguration ldapConfiguration = ctx.getBean(LdapConfiguration.class);
    // Switches to binding as the directory administrator and searching for the user. The bind
    // password is stored encrypted by the EncryptionService bean.
    ldapConfiguration.setProperty(LdapProperty.BindAsUser.getName(), false);
    ldapConfiguration.setProperty(LdapProperty.BindDn.getName(), LdapTestDirectory.ADMIN_DN);
    ldapConfiguration.setProperty(LdapProperty.BindPassword.getName(),
        ctx.getBean(EncryptionService.class).encryptToString(LdapTestDirectory.ADMIN_PASSWORD));
    try {
      assertEquals("alice", signIn("alice", "alice-secret").getUsername());
      assertTrue(refused("alice", "a-local-password"));
    } finally {
      // BindAsUser is cleared with null in the finally block, whether or not the assertions pass.
      ldapConfiguration.setProperty(LdapProperty.BindAsUser.getName(), null);
    }
  }

  @Test
  public void unknownDirectoryUserIsCreatedOnlyWithAutoCreateOn() throws Exception {
    LdapConfiguration ldapConfiguration = ctx.getBean(LdapConfiguration.class);
    // bob exists in the directory but not locally, so with auto-create off he is refused.
    assertTrue(refused("bob", "bob-secret"));
    ldapConfiguration.setProperty(LdapProperty.AutoCreateUsers.getName(), true);
    try {
      // With auto-create on, the same sign-in succeeds and creates bob locally.
      assertEquals("bob", signIn("bob", "bob-secret").getUsername());
    } finally {
      ldapConfiguration.setProperty(LdapProperty.AutoCreateUsers.getName(), null);
    }
    // bob's name and email come from his directory entry, through the attribute mapping used by
    // the configuration.
    UserProfile bob = new DirectoryService(ServiceContextFactory.getAdministratorServiceContext()).getUser("bob");
    assertEquals("Bob", bob.getFirstName());
    assertEquals("Brown", bob.getLastName());
    assertEquals("bob@example.com", bob.getEmail());
  }

  /** Calls the function as the example does, with the settings as records (the admin console's form). */
  private static String[] testConfiguration(String serverUrl, String password) throws Exception {
    // Single quotes keep the JSON readable in Java, and the call below turns them into double
    // quotes. The mapping takes the username from uid, the email from mail, the first name from
    // givenName and the last name from sn.
    String settings = "{'ServerUrl': {'@type': 'LdapSetting', 'value': '" + serverUrl + "'},"
        + " 'BindAsUser': {'@type': 'LdapSetting', 'value': true},"
        + " 'UserDnPattern': {'@type': 'LdapSetting', 'value': 'uid={0},ou=people'},"
        + " 'AutoCreateUsers': {'@type': 'LdapSetting', 'value': true},"
        + " 'Username': {'@type': 'LdapSetting', 'value': 'uid'}, 'Email': {'@type': 'LdapSetting', 'value': 'mail'},"
        + " 'FirstName': {'@type': 'LdapSetting', 'value': 'givenName'}, 'LastName': {'@type': 'LdapSetting', 'value': 'sn'}}";
    // The arguments are the settings JSON, a username to try and its password. The result is read
    // as a list of strings.
    Object result = CallFunction.call(ctx, LdapTestAuthenticationFunction.FN_NAME, settings.replace('\'', '"'), "bob", password);
    return Type.LIST_OF_STRING.valueOf(result).getValue();
  }

  @Test
  public void configurationTestFunctionReportsOnlyWhatIsWrong() throws Exception {
    // Two empty strings mean nothing is wrong. With port 1, the first entry stays empty and the
    // second holds the invalid-server-URL message.
    assertArrayEquals(new String[] {"", ""}, testConfiguration(goodUrl, "bob-secret"));
    String[] badUrl = testConfiguration("ldap://localhost:1/dc=example,dc=com", "bob-secret");
    assertEquals("", badUrl[0]);
    assertEquals(BundleUtils.getText(LdapTestAuthenticationFunction.class, Locale.ENGLISH, "error.serverurl.invalid"), badUrl[1]);
    // A wrong password gives a non-empty second entry. Its exact text is not asserted.
    assertNotEquals("", testConfiguration(goodUrl, "wrong")[1]);
  }
}
