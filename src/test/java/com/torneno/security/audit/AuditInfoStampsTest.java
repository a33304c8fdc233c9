/*
 * Checks the audit stamps on an OidcSettingsCfg that is saved and then updated through its DAO. On
 * create, the created time and user are set. On update, the updated time and user change while the
 * created values stay. setUp points security.home at a temporary folder, builds the admin services
 * context and publishes it through ApplicationContextHolder. Each step signs a user into Spring
 * Security's context and then runs the DAO calls between beginTransaction and commitTransaction on
 * the DataSourceManager. tearDown clears the signed-in user, closes the context and restores the
 * home property.
 */
package com.torneno.security.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torneno.common.config.AppianAdminServicesSpringConfig;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.security.SecurityConstants;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsCfg;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettingsCfgDao;
import com.torneno.security.user.persistence.UserDao;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.personalization.DirectoryService;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.security.auth.AppianUserDetailsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

/** AuditInfoEntityListener stamps an entity saved and updated through its DAO. */
public class AuditInfoStampsTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  private String previousHome;
  private AnnotationConfigApplicationContext ctx;

  @Before
  public void setUp() {
    // The old value is kept so tearDown can either put it back or clear the property.
    previousHome = System.getProperty("security.home");
    System.setProperty("security.home", home.getRoot().getAbsolutePath());
    ctx = new AnnotationConfigApplicationContext(AppianAdminServicesSpringConfig.class);
    ApplicationContextHolder.setContext(ctx);
  }

  @After
  public void tearDown() {
    // Spring Security holds the signed-in user per thread by default. Clearing it stops the user
    // from carrying over to whatever runs next on this thread.
    SecurityContextHolder.clearContext();
    ctx.close();
    if (previousHome == null) {
      System.clearProperty("security.home");
    } else {
      System.setProperty("security.home", previousHome);
    }
  }

  /**
   * Loads the user's details from the user details service bean and sets an authenticated token
   * carrying their authorities. The created and updated users asserted below follow whoever is set
   * here.
   */
  private void signIn(String username) {
    UserDetails details = ctx.getBean(AppianUserDetailsService.class).loadUserByUsername(username);
    SecurityContextHolder.getContext().setAuthentication(
        new UsernamePasswordAuthenticationToken(details, null, details.getAuthorities()));
  }

  @Test
  public void savedAndUpdatedEntityCarriesCreatedAndUpdatedStamps() throws Exception {
    UserProfile alice = new UserProfile();
    alice.setUsername("alice");
    alice.setPassword("secret");
    // alice must exist before she can be signed in and before her id is looked up.
    new DirectoryService(ServiceContextFactory.getAdministratorServiceContext()).createUser(alice);
    OidcSettingsCfgDao dao = ctx.getBean(DaoContext.class).getDao(OidcSettingsCfgDao.class);
    UserDao users = ctx.getBean(UserDao.class);
    DataSourceManager dsm = ctx.getBean(DataSourceManager.class);

    signIn(SecurityConstants.ADMIN_USERNAME);
    dsm.beginTransaction();
    OidcSettingsCfg cfg = new OidcSettingsCfg();
    cfg.setClientId("client-1");
    // create returns the new row's id, which is used to load the same entity again later.
    Long id = dao.create(cfg);
    dsm.commitTransaction();

    dsm.beginTransaction();
    Long adminId = users.getByUsername(SecurityConstants.ADMIN_USERNAME).getId();
    Long aliceId = users.getByUsername("alice").getId();
    // These values are read before the update and serve as the baseline that the update is
    // compared against.
    AuditInfo created = new AuditInfo(dao.get(id).getAuditInfo());
    dsm.commitTransaction();
    assertNotNull(created.getCreatedTs());
    // On create, both createdBy and updatedBy are the signed-in administrator.
    assertEquals(adminId, created.getCreatedBy().getId());
    assertEquals(adminId, created.getUpdatedBy().getId());

    // A short pause so that the update time can be strictly later than the creation time checked
    // below.
    Thread.sleep(5);
    // The update is made as alice, so updatedBy must change while createdBy stays the
    // administrator.
    signIn("alice");
    dsm.beginTransaction();
    OidcSettingsCfg stored = dao.get(id);
    stored.setClientId("client-2");
    dao.update(stored);
    dsm.commitTransaction();

    dsm.beginTransaction();
    AuditInfo updated = dao.get(id).getAuditInfo();
    assertEquals(created.getCreatedTs(), updated.getCreatedTs());
    assertEquals(adminId, updated.getCreatedBy().getId());
    // after is a strict comparison, so an update time equal to the creation time would fail.
    assertTrue(updated.getUpdatedTs().after(created.getUpdatedTs()));
    assertEquals(aliceId, updated.getUpdatedBy().getId());
    dsm.commitTransaction();
  }
}
