/*
 * Checks that replacing a role map on ObjectRoleMaps writes exactly one row to the security audit
 * log, holding the old and the new map. The context is built on a temporary security.home and
 * published through ApplicationContextHolder. A WriterAppender collects the rows into a
 * StringWriter, which the test clears between the two updates and then reads.
 */
package com.torneno.security.changelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.expr.ExpressionEngineSpringConfig;
import com.torneno.kougar.ObjectRoleMaps;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.security.user.Group;
import com.torneno.security.user.persistence.GroupDao;
import com.torneno.suiteapi.common.Role;
import com.torneno.type.AppianTypeLong;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The listener registered at context refresh turns each role map update of the engine stand-in
 * into one security audit row.
 */
public class RoleMapChangeLogTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  private String previousHome;
  private AnnotationConfigApplicationContext ctx;
  private final StringWriter rows = new StringWriter();
  /**
   * Uses the audit logger's own Layout, so the captured text has the real row format.
   */
  private final WriterAppender appender = new WriterAppender(new SecurityAuditLogger.Layout(), rows);

  @Before
  public void setUp() {
    previousHome = System.getProperty("security.home");
    System.setProperty("security.home", home.getRoot().getAbsolutePath());
    ctx = new AnnotationConfigApplicationContext(SecuritySpringConfig.class, ExpressionEngineSpringConfig.class);
    ApplicationContextHolder.setContext(ctx);
    Logger.getLogger(SecurityAuditLogger.LOGGER_NAME).addAppender(appender);
  }

  @After
  public void tearDown() {
    Logger.getLogger(SecurityAuditLogger.LOGGER_NAME).removeAppender(appender);
    ctx.close();
    if (previousHome == null) {
      System.clearProperty("security.home");
    } else {
      System.setProperty("security.home", previousHome);
    }
  }

  /**
   * Builds a Role with at most one group id and any number of usernames; a null groupId adds no
   * group.
   */
  private static Role role(String name, Long groupId, String... usernames) {
    Role role = new Role(name);
    if (groupId != null) {
      role.getGroupIds().add(groupId);
    }
    for (String username : usernames) {
      role.getUsernames().add(username);
    }
    return role;
  }

  @Test
  public void engineRoleMapUpdateWritesOneAuditRow() {
    DataSourceManager dsm = ctx.getBean(DataSourceManager.class);
    // The group is created in an explicitly begun and committed transaction. Its generated id goes
    // into the role and into the expected row text.
    dsm.beginTransaction();
    Group sales = new Group("uuid-sales");
    sales.setName("Sales");
    Long salesId = (Long) ctx.getBean(GroupDao.class).create(sales);
    dsm.commitTransaction();

    ObjectRoleMaps engine = new ObjectRoleMaps();
    engine.setRoleMap(AppianTypeLong.PROCESS_MODEL_FOLDER, 42L, "Folder A", false,
        role("ADMINISTRATOR", salesId, "alice"), role("INITIATOR", null, "carol"));
    // The first setRoleMap sets up the old map. Emptying the buffer drops whatever it logged, so
    // only the second update's rows are counted.
    rows.getBuffer().setLength(0);
    engine.setRoleMap(AppianTypeLong.PROCESS_MODEL_FOLDER, 42L, "Folder A", false,
        role("VIEWER", null, "bob"), role("ADMINISTRATOR", null, "alice"));

    // Splitting on an optional CR before LF counts lines with either line ending. The row ends
    // with the type label, id 42, the name, then the old and new maps as CSV fields with their
    // inner quotes doubled. The group appears as Group <id>: "Sales", and ADMINISTRATOR comes
    // before VIEWER although they were passed in the other order.
    String[] lines = rows.toString().split("\r?\n");
    assertEquals(1, lines.length);
    assertTrue(lines[0], lines[0].endsWith(",Process Model Folder,42,Folder A,"
        + "\"{ADMINISTRATOR:{Group " + salesId + ": \"\"Sales\"\",alice}}\",\"{ADMINISTRATOR:{alice},VIEWER:{bob}}\""));
  }
}
