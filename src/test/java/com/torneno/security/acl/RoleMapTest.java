/*
 * Exercises RoleMap as built through its builder. It merges one map into another and also replaces
 * one with another, then answers permission checks by user UUID plus group UUIDs, or by numeric
 * ids. It also writes role terms onto a Lucene document, and round-trips a map through JAXB,
 * comparing the result with RoleMap's equal-data check. The user and group references have fixed
 * numeric ids and UUIDs and are shared by the three tests.
 */
package com.torneno.security.acl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.UserRefImpl;
import com.google.common.collect.ImmutableSet;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import javax.xml.bind.JAXBContext;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.junit.Test;

/** Role maps built and merged through RoleMap.Builder, and their search-index terms. */
public class RoleMapTest {
  /**
   * The numeric ids 7, 8 and 5 reappear in the index terms, and the UUIDs are used in the
   * permission checks.
   */
  private final UserRefImpl alice = new UserRefImpl(7L, "uuid-alice");
  private final UserRefImpl bob = new UserRefImpl(8L, "uuid-bob");
  private final GroupRefImpl sales = new GroupRefImpl(5L, "uuid-sales");

  @Test
  public void builtAndMergedRoleMapAnswersPermissionChecks() {
    RoleMap existing = RoleMap.builder().users(Roles.SITE_VIEWER, alice).groups(Roles.SITE_ADMIN, sales).build();
    RoleMap added = RoleMap.builder().users(Roles.SITE_VIEWER, bob).users(Roles.SITE_ADMIN, bob).build();

    // MERGE keeps the existing entries and adds the new ones: alice stays a viewer, sales stays an
    // admin, and bob gains both roles.
    RoleMap merged = existing.applyRoleMap(added, RoleMapEntry.PermissionMergeStrategy.MERGE);
    assertTrue(merged.hasPermission("uuid-alice", Collections.emptySet(), Roles.SITE_VIEWER));
    assertTrue(merged.hasPermission("uuid-bob", Collections.emptySet(), Roles.SITE_VIEWER, Roles.SITE_ADMIN));
    // carol has no entry of her own. She passes only through membership of the sales group UUID.
    assertTrue(merged.hasPermission("uuid-carol", ImmutableSet.of("uuid-sales"), Roles.SITE_ADMIN));
    // alice only ever held the viewer role, so admin is refused for her.
    assertFalse(merged.hasPermission("uuid-alice", Collections.emptySet(), Roles.SITE_ADMIN));
    // The same kind of check by numeric ids: user 9 is a member of group 5, which is sales, and
    // sales holds admin.
    assertTrue(merged.isInRole(9L, ImmutableSet.of(5L), Roles.SITE_ADMIN));

    // The asserts show that REPLACE makes the added map's entries win for the roles it names.
    // alice therefore loses viewer and sales loses admin, because the added map carries both roles
    // with only bob.
    RoleMap replaced = existing.applyRoleMap(added, RoleMapEntry.PermissionMergeStrategy.REPLACE);
    assertFalse(replaced.hasPermission("uuid-alice", Collections.emptySet(), Roles.SITE_VIEWER));
    assertFalse(replaced.hasPermission("uuid-carol", ImmutableSet.of("uuid-sales"), Roles.SITE_ADMIN));
  }

  @Test
  public void luceneBridgePutsRoleIdTermsOnTheDocument() {
    RoleMap rm = RoleMap.builder().users(Roles.SITE_VIEWER, alice, bob).groups(Roles.SITE_ADMIN, sales).build();
    Document doc = new Document();
    new RoleMapLuceneBridge().set(rm, doc, Field.Store.YES);
    // Each term is the role name, a colon and the numeric id, one term per user, for example
    // "site_viewer:7" for alice. The values are compared as sets because their order is not
    // asserted.
    assertEquals(new TreeSet<>(Arrays.asList("site_viewer:7", "site_viewer:8")),
        new TreeSet<>(Arrays.asList(doc.getValues(RoleMapLuceneBridge.SEC_USERS_FLD_NAME))));
    assertArrayEquals(new String[] {"site_administrator:5"}, doc.getValues(RoleMapLuceneBridge.SEC_GROUPS_FLD_NAME));
  }

  @Test
  public void roleMapReadsBackEqualFromXml() throws Exception {
    RoleMap rm = RoleMap.builder().users(Roles.SITE_VIEWER, alice, bob).groups(Roles.SITE_ADMIN, sales).build();
    JAXBContext jaxb = JAXBContext.newInstance(RoleMap.class);
    StringWriter xml = new StringWriter();
    jaxb.createMarshaller().marshal(rm, xml);
    RoleMap read = (RoleMap) jaxb.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
    // The written XML is the failure message, so a mismatch shows exactly what was produced.
    assertTrue(xml.toString(), RoleMap.equalDataCheck().equivalent(rm, read));
  }
}
