/*
 * Exercises external systems and their secured attribute values through ExternalSystemService, the
 * CallFunction writers and credentials form, and the SecureCredentialsStore bean. setUp builds the
 * context on a temporary security.home and creates alice and bob with the passwords
 * "<name>-password". It also builds a sign-in provider on DefaultAuthenticator and creates the
 * "crm" system, with a masked apiKey and a plain login attribute, through the create writer. It
 * then signs in as the administrator and loads the system. Audit messages are captured as strings,
 * and tests compare the latest one, or search all of them, against an expected bracketed list.
 * Tests switch users by signing in again, which replaces the authentication in
 * SecurityContextHolder.
 */
package com.torneno.security.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.torneno.ag.security.DefaultAuthenticator;
import com.torneno.ag.security.DefaultAuthenticatorWrapper;
import com.torneno.ag.security.PasswordConfig;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.core.expr.ExpressionEngineSpringConfig;
import com.torneno.example.CallFunction;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.process.expression.ExpressionFunctionsConfig;
import com.torneno.security.SecurityConstants;
import com.torneno.security.auth.AppianAuthenticationProvider;
import com.torneno.security.auth.CompositeAuthenticator;
import com.torneno.security.auth.ConditionalAuthenticatorWrapper;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.personalization.DirectoryService;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;
import com.torneno.suiteapi.security.external.SecureCredentialsStore;
import com.torneno.services.ServiceContextFactory;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The secure credentials store through its Spring configuration, on a throw-away H2 database; users
 * sign in with their password, which gives their credential-store key.
 */
public class SecureCredentialsStoreTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  /**
   * Registers a default PasswordConfig as a bean in the test context, alongside the two
   * configuration classes.
   */
  @Configuration
  static class PasswordSpringConfig {
    @Bean
    public PasswordConfig passwordConfig() {
      return new PasswordConfig();
    }
  }

  /**
   * Each audit message's String.valueOf text, in the order logged.
   */
  private final List<String> audit = new ArrayList<>();
  private final AppenderSkeleton auditAppender = new AppenderSkeleton() {
    @Override
    protected void append(LoggingEvent event) {
      audit.add(String.valueOf(event.getMessage()));
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
      return false;
    }
  };

  private String previousHome;
  private AnnotationConfigApplicationContext ctx;
  private ExternalSystemService service;
  /**
   * Unlike a bare token, authenticate checks the password, and the Authentication it returns is
   * what the store sees for the signed-in user.
   */
  private AppianAuthenticationProvider signIn;
  private ExternalSystem system;

  @Before
  public void setUp() throws Exception {
    previousHome = System.getProperty("security.home");
    System.setProperty("security.home", home.getRoot().getAbsolutePath());
    ctx = new AnnotationConfigApplicationContext(ExternalSystemSpringConfig.class, ExpressionEngineSpringConfig.class, PasswordSpringConfig.class);
    ApplicationContextHolder.setContext(ctx);
    service = ctx.getBean(ExternalSystemService.class);
    Logger.getLogger("com.appian.audit.secure-credentials-store").addAppender(auditAppender);
    DirectoryService directory = new DirectoryService(ServiceContextFactory.getAdministratorServiceContext());
    for (String name : new String[] {"alice", "bob"}) {
      UserProfile user = new UserProfile();
      user.setUsername(name);
      user.setPassword(name + "-password");
      directory.createUser(user);
    }
    // A DefaultAuthenticator over the administrator's user service, a default PasswordConfig and
    // the admin security configuration, placed as the single wrapper inside a
    // CompositeAuthenticator.
    DefaultAuthenticator authenticator = new DefaultAuthenticator(
        ServiceLocator.getUserService(ServiceContextFactory.getAdministratorServiceContext()), new PasswordConfig(),
        ConfigurationFactory.getConfiguration(AdminSecurityConfiguration.class));
    signIn = new AppianAuthenticationProvider(new CompositeAuthenticator(ImmutableList.<ConditionalAuthenticatorWrapper>of(
        new DefaultAuthenticatorWrapper(ctx.getBean(AppianUserDetailsService.class), authenticator, null, null))));

    // the create writer through the example, as the administrator
    CallFunction.call(ctx, "writer:" + ExternalSystemCreateWriter.class.getName(),
        "{\"name\": \"CRM\", \"key\": \"crm\", \"allowedPlugins\": [\"plugin.allowed\"], \"attributes\": ["
            + "{\"key\": \"apiKey\", \"name\": \"API key\", \"masked\": true}, {\"key\": \"login\", \"name\": \"Login\"}]}",
        "[\"system-secret\", \"\"]");
    // Later service calls in setUp and in the tests run as the administrator until a test signs
    // someone else in.
    signIn(SecurityConstants.ADMIN_USERNAME, SecurityConstants.ADMIN_DEFAULT_PASSWORD);
    system = getSystem();
  }

  @After
  public void tearDown() {
    Logger.getLogger("com.appian.audit.secure-credentials-store").removeAppender(auditAppender);
    SecurityContextHolder.clearContext();
    ctx.close();
    if (previousHome == null) {
      System.clearProperty("security.home");
    } else {
      System.setProperty("security.home", previousHome);
    }
  }

  private void signIn(String username, String password) {
    SecurityContextHolder.getContext().setAuthentication(
        signIn.authenticate(new UsernamePasswordAuthenticationToken(username, password)));
  }

  /**
   * Turns a missing system into a test failure, so callers need not handle the checked exception.
   */
  private ExternalSystem getSystem() {
    try {
      return service.getByKey("crm");
    } catch (ObjectNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Reads the system field, so after a writer adds attributes the field must be reloaded before
   * new keys can be found.
   */
  private Long attributeId(String key) {
    return system.findSecuredAttributeByKey(key).getId();
  }

  /**
   * Throws IndexOutOfBoundsException if nothing has been logged yet.
   */
  private String lastAudit() {
    return audit.get(audit.size() - 1);
  }

  @Test
  public void systemValueIsStoredEncryptedAndReadBack() throws Exception {
    // Attribute order follows the writer's JSON. The audit fields are user, action, scope, system
    // key, attribute key and plugin, which is N/A outside a plugin, followed by an empty last
    // field in every case here.
    assertEquals(Arrays.asList("apiKey", "login"), Arrays.asList(system.getAttributes().get(0).getKey(), system.getAttributes().get(1).getKey()));
    assertEquals("[Administrator, Create, System-Wide, crm, apiKey, N/A, ]", lastAudit());

    assertEquals("system-secret", service.retrieveSystemSecuredValueByAttributeId(attributeId("apiKey")));
    assertEquals("[Administrator, Read, System-Wide, crm, apiKey, N/A, ]", lastAudit());
    assertNull(service.retrieveSystemSecuredValueByAttributeId(attributeId("login")));

    // Reads the raw column through the context's DataSource: exactly one row, for apiKey, and it
    // does not contain the plain text.
    List<String> stored = new JdbcTemplate(ctx.getBean(DataSource.class))
        .queryForList("select secured_value from sec_system_secured_value", String.class);
    assertEquals(1, stored.size());
    assertFalse(stored.get(0).contains("system-secret"));
  }

  @Test
  public void usersKeepTheirOwnValuesOnTheCredentialsForm() throws Exception {
    signIn("alice", "alice-password");
    // The form prints the system name, then each attribute label and value, with the masked apiKey
    // as ten asterisks, then the status message. alice's values are absent from the raw per-user
    // table.
    assertEquals("CRM\nAPI key: **********\nLogin: alice-l\nYour credentials were saved.",
        CallFunction.call(ctx, "form:crm", "save", "{\"apiKey\": \"alice-key\", \"login\": \"alice-l\"}"));
    assertTrue(audit.contains("[alice, Create, Per-User, crm, login, N/A, ]"));
    assertEquals("CRM\nAPI key: **********\nLogin: alice-l", CallFunction.call(ctx, "form:crm"));
    assertFalse(new JdbcTemplate(ctx.getBean(DataSource.class))
        .queryForList("select secured_value from sec_user_secured_value", String.class).toString().contains("alice-"));

    // Per-user values belong to the signed-in user, so bob gets null and an empty form where alice
    // has values.
    signIn("bob", "bob-password");
    assertNull(service.retrieveUserSecuredValueByAttributeId(attributeId("login")));
    assertEquals("CRM\nAPI key: \nLogin: ", CallFunction.call(ctx, "form:crm"));

    // an emptied field clears its value; the clear button clears them all
    signIn("alice", "alice-password");
    // Saving only login as empty deletes that one value and keeps apiKey, which is still masked;
    // "clear" then removes both.
    assertEquals("CRM\nAPI key: **********\nLogin: \nYour credentials were saved.", CallFunction.call(ctx, "form:crm", "save", "{\"login\": \"\"}"));
    assertTrue(audit.contains("[alice, Delete, Per-User, crm, login, N/A, ]"));
    assertEquals("CRM\nAPI key: \nLogin: \nYour credentials were cleared.", CallFunction.call(ctx, "form:crm", "clear"));
  }

  @Test
  public void updateWriterStoresTheValueOfANewAttribute() throws Exception {
    // Existing attributes are matched by id and the new token has none. The values array is
    // positional, so "t-1" belongs to token.
    CallFunction.call(ctx, "writer:" + ExternalSystemUpdateWriter.class.getName(),
        "{\"id\": " + system.getId() + ", \"name\": \"CRM\", \"key\": \"crm\", \"attributes\": ["
            + "{\"id\": " + attributeId("apiKey") + ", \"key\": \"apiKey\", \"name\": \"API key\", \"masked\": true},"
            + " {\"id\": " + attributeId("login") + ", \"key\": \"login\", \"name\": \"Login\"}, {\"key\": \"token\", \"name\": \"Token\"}]}",
        "[\"system-secret\", \"\", \"t-1\"]");
    assertEquals("[Administrator, Create, System-Wide, crm, token, N/A, ]", lastAudit());
    // Reloaded so attributeId can find the new token attribute.
    system = getSystem();
    assertEquals("t-1", service.retrieveSystemSecuredValueByAttributeId(attributeId("token")));
  }

  @Test
  public void pluginsSeeTheStoreOnlyWhenOnTheSystemsList() throws Exception {
    // The calling plugin is found from the thread's context class loader, matched against the
    // loaders registered here by name. Only "plugin.allowed" is on the system's list from setUp.
    SecureCredentialsStore store = ctx.getBean(SecureCredentialsStore.class);
    ExpressionFunctionsConfig plugins = (ExpressionFunctionsConfig) ConfigObjectRepository.getConfigObject(ExpressionFunctionsConfig.class);
    ClassLoader allowed = new URLClassLoader(new URL[0]);
    ClassLoader other = new URLClassLoader(new URL[0]);
    plugins.registerPlugin("plugin.allowed", allowed);
    plugins.registerPlugin("plugin.other", other);
    ClassLoader previous = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(allowed);
      // Only apiKey is returned, since login holds no system value, and the audit entry names the
      // plugin.
      Map<String, String> values = store.getSystemSecuredValues("crm");
      assertEquals("{apiKey=system-secret}", values.toString());
      assertEquals("[Administrator, Read, System-Wide, crm, apiKey, plugin.allowed, ]", lastAudit());

      Thread.currentThread().setContextClassLoader(other);
      try {
        store.getSystemSecuredValues("crm");
        fail("a plugin off the list read the store");
      } catch (AppianRuntimeException expected) {
        // The refusal message names the plugin that asked.
        assertTrue(expected.getMessage(), expected.getMessage().contains("plugin.other"));
      }
    } finally {
      // Restores the thread's loader so later code on this thread is not treated as a plugin.
      Thread.currentThread().setContextClassLoader(previous);
    }
  }

  @Test
  public void deleteWriterRemovesTheSystemAndItsValues() throws Exception {
    signIn("alice", "alice-password");
    // alice stores a per-user value, so the delete below must also remove per-user rows.
    service.storeUserSecuredValue(system.findSecuredAttributeByKey("login"), "alice-login");

    CallFunction.call(ctx, "writer:" + ExternalSystemDeleteWriter.class.getName(), "[" + system.getId() + ", " + system.getId() + "]");
    // A single Delete entry with ALL in place of an attribute key covers the whole system.
    assertEquals("[Administrator, Delete, System-Wide, crm, ALL, N/A, ]", lastAudit());
    signIn(SecurityConstants.ADMIN_USERNAME, SecurityConstants.ADMIN_DEFAULT_PASSWORD);

    try {
      service.getByKey("crm");
      fail("the system is still there");
    } catch (ObjectNotFoundException expected) {
      // deleted
    }
    // The system values, the per-user values and the attributes are all gone.
    JdbcTemplate db = new JdbcTemplate(ctx.getBean(DataSource.class));
    assertEquals(Integer.valueOf(0), db.queryForObject("select count(*) from sec_system_secured_value", Integer.class));
    assertEquals(Integer.valueOf(0), db.queryForObject("select count(*) from sec_user_secured_value", Integer.class));
    assertEquals(Integer.valueOf(0), db.queryForObject("select count(*) from sec_secured_attribute", Integer.class));
  }
}
