/*
 * Each test builds a fresh Spring context from AppianServicesSpringConfig over a new temporary
 * security home, and publishes it through ApplicationContextHolder so code outside the context can
 * reach its beans. The tests then create users and groups through DirectoryService and read them
 * back through the context's beans. tearDown closes the context and restores security.home to its
 * earlier value.
 */
package com.torneno.suiteapi.personalization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.common.config.AppianServicesSpringConfig;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.security.SecurityConstants;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.user.service.UserService;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.security.auth.AppianUserDetails;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The directory over the real SessionFactory on a throw-away H2 file database.
 */
public class DirectoryTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  /**
   * The earlier value of security.home, or null if it was unset, is kept so tearDown can restore
   * it.
   */
  private String previousHome;
  private AnnotationConfigApplicationContext ctx;

  @Before
  public void setUp() {
    previousHome = System.getProperty("security.home");
    // The property is set first, because this context constructor refreshes at once and its beans
    // are created with the temporary home.
    System.setProperty("security.home", home.getRoot().getAbsolutePath());
    ctx = new AnnotationConfigApplicationContext(AppianServicesSpringConfig.class);
    ApplicationContextHolder.setContext(ctx);
  }

  @After
  public void tearDown() {
    ctx.close();
    if (previousHome == null) {
      // Clearing rather than setting, since System.setProperty throws NullPointerException for a
      // null value.
      System.clearProperty("security.home");
    } else {
      System.setProperty("security.home", previousHome);
    }
  }

  @Test
  public void groupMembershipIsReadThroughGroupServiceHelper() throws Exception {
    DirectoryService admin = new DirectoryService(ServiceContextFactory.getAdministratorServiceContext());
    UserProfile alice = new UserProfile();
    alice.setUsername("alice");
    alice.setPassword("secret");
    admin.createUser(alice);
    // ensureGroupsExist returns the groups keyed by name; the id is what addMemberUser takes.
    Long groupId = ctx.getBean(com.torneno.security.user.service.GroupService.class)
        .ensureGroupsExist("GROUP_A").get("GROUP_A").getId();
    GroupServiceHelper helper = ctx.getBean(GroupServiceHelper.class);
    // Checked before the membership is added, so the later true shows that the membership was
    // actually written.
    assertFalse(helper.isUserMemberOfAuthGroup("alice", "GROUP_A", false));

    admin.addMemberUser("alice", groupId);

    assertTrue(helper.isUserMemberOfAuthGroup("alice", "GROUP_A", false));
    assertFalse(helper.isUserMemberOfAuthGroup(SecurityConstants.ADMIN_USERNAME, "GROUP_A", false));
    // The results follow the order of the names passed in; a null group name is expected to give
    // false.
    assertArrayEquals(new boolean[] {true, false}, helper.isUserMemberOfAuthGroups("alice", new String[] {"GROUP_A", null}, false));
  }

  @Test(expected = InvalidUserException.class)
  public void userServiceRefusesAnUnknownUsername() {
    ctx.getBean(UserService.class).getUserRef("nobody");
  }

  @Test
  public void firstAdministratorIsASystemAdministrator() {
    // The cast relies on the service returning AppianUserDetails for the built-in administrator.
    AppianUserDetails details = (AppianUserDetails) ctx.getBean(AppianUserDetailsService.class)
        .loadUserByUsername(SecurityConstants.ADMIN_USERNAME);
    assertTrue(details.isSysAdmin());
    assertEquals(SecurityConstants.ADMIN_UUID, details.getUserUuid());
  }
}
