/*
 * Builds a context from UserServicesSpringConfig for each test on a new home folder, points
 * ApplicationContextHolder at it before refresh, and creates the users alice and bob through
 * DirectoryService. The tests run service calls inside SpringSecurityContextHelper.runAs to act as
 * a given user. They cover following and unfollowing another user, following a record whose type
 * is first added to RecordTypeRegistry, and setting group start pages, which only the
 * administrator may do and which refuse one group with two pages. The last test round-trips
 * UrlConfigList through JAXB without using the context.
 */
package com.torneno.security.user.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.service.RecordTypeRegistry;
import com.torneno.security.SecurityConstants;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.user.UrlConfigList;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.personalization.DirectoryService;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.type.refs.RecordReferenceRef;
import com.torneno.type.refs.RecordTypeRef;
import com.torneno.type.refs.UserRef;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.access.AccessDeniedException;

/**
 * Following users and records and the groups' start pages through the Spring context, on a
 * throw-away home folder.
 */
public class UserServicesTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  /**
   * The security.home value seen before setUp. When it is null, tearDown clears the property
   * instead.
   */
  private String previousHome;
  private AnnotationConfigApplicationContext ctx;

  @Before
  public void setUp() {
    previousHome = System.getProperty("security.home");
    System.setProperty("security.home", home.getRoot().getAbsolutePath());
    ctx = new AnnotationConfigApplicationContext();
    // The holder points at this context before refresh and before the DirectoryService calls
    // below.
    ApplicationContextHolder.setContext(ctx);
    ctx.register(UserServicesSpringConfig.class);
    ctx.refresh();
    DirectoryService admin = new DirectoryService(ServiceContextFactory.getAdministratorServiceContext());
    // Both users exist before any test body runs; the administrator service context creates them.
    for (String username : new String[] {"alice", "bob"}) {
      UserProfile profile = new UserProfile();
      profile.setUsername(username);
      profile.setPassword("secret");
      admin.createUser(profile);
    }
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

  private static Set<String> usernames(Set<UserRef> refs) {
    // Reduces each UserRef to its username, so the comparison relies only on usernames.
    return refs.stream().map(UserRef::getUsername).collect(Collectors.toSet());
  }

  @Test
  public void userFollowsAndUnfollowsAnotherUser() {
    UserService users = ctx.getBean(UserService.class);
    SpringSecurityContextHelper.runAs("alice", () -> {
      // Alice follows bob: the first argument is the follower, as the check on bob's followers
      // shows.
      users.follow("alice", "bob");
      assertEquals(Collections.singleton("alice"), usernames(users.getFollowersList("bob")));
      // isFollowing is answered for the user runAs set, alice.
      assertTrue(users.isFollowing("bob"));
      users.unfollow("alice", "bob");
      assertTrue(users.getFollowersList("bob").isEmpty());
      // The block has to return a value, hence the null.
      return null;
    });
  }

  @Test
  public void userFollowsARecord() {
    // Record type 7 must be registered first; the record below refers to it through typeId 7.
    ctx.getBean(RecordTypeRegistry.class).add(new RecordTypeSummary(7L, "cases", "Cases", RecordTypeSummary.Source.DATA_STORE_ENTITY));
    RecordReferenceRef record = record(42L, "case-42", 7L);
    FollowingService following = ctx.getBean(FollowingService.class);
    SpringSecurityContextHelper.runAs("alice", () -> {
      following.follow(record);
      assertEquals(Collections.singleton("alice"), usernames(following.getFollowersList(record)));
      assertTrue(following.isFollowing(record));
      // The followed reference comes back with the record's id, 42.
      assertEquals(42L, following.getFollowingList("alice").iterator().next().getId());
      following.unfollow(record);
      assertFalse(following.isFollowing(record));
      return null;
    });
  }

  @Test
  public void onlyTheAdministratorSetsStartPagesOfDistinctGroups() {
    GroupService groups = ctx.getBean(GroupService.class);
    // The groups are created outside runAs, with no user set.
    Long first = groups.ensureGroupsExist("G1").get("G1").getId();
    Long second = groups.ensureGroupsExist("G2").get("G2").getId();
    GroupLandingPageService pages = ctx.getBean(GroupLandingPageService.class);

    SpringSecurityContextHelper.runAs(SecurityConstants.ADMIN_USERNAME, () -> {
      // Two different groups with one page each are accepted.
      pages.overwriteAll(Arrays.asList(new UrlConfig("/tempo", Collections.singleton(first)),
          new UrlConfig("/records", Collections.singleton(second))));
      try {
        // Group first appears in two entries, so the whole call is refused with
        // ADMIN_CONSOLE_GROUP_LANDING_DUPLICATE_GROUPS.
        pages.overwriteAll(Arrays.asList(new UrlConfig("/tempo", Collections.singleton(first)),
            new UrlConfig("/reports", Collections.singleton(first))));
        fail("a group with two start pages was taken");
      } catch (AppianRuntimeException e) {
        assertEquals(ErrorCode.ADMIN_CONSOLE_GROUP_LANDING_DUPLICATE_GROUPS, e.getErrorCode());
      }
      return null;
    });
    try {
      // As a user who is not the administrator, deleteAll throws AccessDeniedException.
      SpringSecurityContextHelper.runAs("alice", () -> pages.deleteAll());
      fail("a user who is no administrator deleted the start pages");
    } catch (AccessDeniedException expected) {
      // refused
    }
    // The first config is still in place, so neither the refused overwrite nor the refused delete
    // changed anything.
    assertEquals(Arrays.asList("/tempo"), pages.getUrlsForGroups(new HashSet<>(Collections.singleton(first))));
    assertEquals(Arrays.asList("/records"), pages.getUrlsForGroups(new HashSet<>(Collections.singleton(second))));
  }

  @Test
  public void urlConfigListWritesAndReadsItsXml() throws Exception {
    // The ids 5 and 6 sit in a HashSet; the XML check below goes only as far as the first id tag,
    // so their order does not matter.
    UrlConfigList list = new UrlConfigList(Arrays.asList(new UrlConfig("/tempo", new HashSet<>(Arrays.asList(5L, 6L)))));
    JAXBContext jaxb = JAXBContext.newInstance(UrlConfigList.class);
    StringWriter xml = new StringWriter();
    // The JAXBElement supplies the root element name urlConfigList.
    jaxb.createMarshaller().marshal(new JAXBElement<>(new QName("urlConfigList"), UrlConfigList.class, list), xml);
    assertTrue(xml.toString(), xml.toString().contains("<url>/tempo</url><groups><group><id>"));

    // Unmarshalling with a declared type returns a JAXBElement; getValue gives the list.
    UrlConfigList read = jaxb.createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml.toString())), UrlConfigList.class).getValue();
    // Compared with UrlConfigList.FULL_EQUIVALENCE; on failure, the read list's toString becomes
    // the message.
    assertTrue(read.toString(), UrlConfigList.FULL_EQUIVALENCE.equivalent(list, read));
  }

  /**
   * Builds anonymous references. The record type's uuid is null, so only its id links the record
   * to the registered type.
   */
  private static RecordReferenceRef record(Long id, String uuid, Long typeId) {
    RecordTypeRef type = new RecordTypeRef() {
      @Override
      public Object getId() {
        return typeId;
      }

      @Override
      public String getUuid() {
        return null;
      }
    };
    return new RecordReferenceRef() {
      @Override
      public Object getId() {
        return id;
      }

      @Override
      public String getUuid() {
        return uuid;
      }

      @Override
      public RecordTypeRef getRecordTypeRef() {
        return type;
      }
    };
  }
}
