package com.torneno.rdbms.hb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torneno.common.config.AppianPersistenceSpringConfig;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.security.user.User;
import com.torneno.security.user.persistence.UserDao;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A user saved through UserDaoHbImpl over the real SessionFactory is read back from the H2 file
 * database in the data folder.
 */
public class UserDaoPersistenceTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  private String previousHome;
  private AnnotationConfigApplicationContext ctx;

  @Before
  public void setUp() {
    previousHome = System.getProperty("security.home");
    System.setProperty("security.home", home.getRoot().getAbsolutePath());
    ctx = new AnnotationConfigApplicationContext(AppianPersistenceSpringConfig.class);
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

  @Test
  public void savesAndReadsBackAUser() {
    UserDao userDao = ctx.getBean(UserDao.class);
    DataSourceManager dsm = ctx.getBean(DataSourceManager.class);
    assertTrue(userDao instanceof com.torneno.security.user.persistence.hb.UserDaoHbImpl);

    assertTrue(dsm.beginTransaction());
    Long id;
    try {
      User user = new User("alice");
      user.setScsKeySalt("salt-1");
      id = (Long) userDao.create(user);
      dsm.commitTransaction();
    } finally {
      dsm.rollbackTransaction();
    }
    assertNotNull(id);

    dsm.beginTransaction();
    try {
      User read = userDao.getByUsername("alice");
      assertEquals(id, read.getId());
      assertEquals("alice", read.getUsername());
      assertEquals("salt-1", read.getScsKeySalt());
      assertNotNull(read.getUuid());
      assertEquals(read.getUuid(), userDao.get(id).getUuid());
      assertNull(userDao.getByUsername("bob"));
      dsm.commitTransaction();
    } finally {
      dsm.rollbackTransaction();
    }
    assertTrue(new File(home.getRoot(), "data/security.mv.db").isFile());
  }
}
