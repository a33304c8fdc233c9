/*
 * Starts the whole SecurityServer on a new temporary home and checks that signing in as a group
 * member redirects to the start page set for that group. The test creates the group and its start
 * page through beans from ApplicationContextHolder and adds a user through DirectoryService with
 * the administrator context. It then acts as a browser: it fetches the login page to take its CSRF
 * token and posts the credentials with that token to /auth.
 */
package com.torneno.security.user.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.security.SecurityConstants;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContextFactory;
import com.torneno.start.SecurityServer;
import com.torneno.suiteapi.personalization.DirectoryService;
import com.torneno.suiteapi.personalization.UserProfile;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A sign-in lands on the start page the administrator set for the user's group, through the
 * started server.
 */
public class GroupStartPageSignInTest {
  /**
   * Captures the token from the login form's hidden field; group 1 holds the value.
   */
  private static final Pattern LOGIN_TOKEN = Pattern.compile("name=\"X-APPIAN-CSRF-TOKEN\" value=\"([^\"]+)\"");

  private static SecurityServer server;
  /**
   * The server address plus its context path; each request path is appended to it.
   */
  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    System.setProperty("security.home", Files.createTempDirectory("security-home").toString());
    // The port actually used is read back with getPort().
    server = SecurityServer.start(0);
    base = "http://localhost:" + server.getPort() + server.getContextPath();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void aMemberOfTheGroupLandsOnItsStartPage() throws Exception {
    // ensureGroupsExist returns a map keyed by group name; the group's id is what the start page
    // config refers to.
    Long group = ApplicationContextHolder.getBean(GroupService.class).ensureGroupsExist("sales").get("sales").getId();
    // Runs as the administrator, because UserServicesTest shows other users are refused. The call
    // replaces all start pages with this single entry.
    SpringSecurityContextHelper.runAs(SecurityConstants.ADMIN_USERNAME, () -> ApplicationContextHolder.getBean(GroupLandingPageService.class)
        .overwriteAll(List.of(new UrlConfig("/tempo/news", Collections.singleton(group)))));
    DirectoryService admin = new DirectoryService(ServiceContextFactory.getAdministratorServiceContext());
    UserProfile profile = new UserProfile();
    profile.setUsername("sam");
    profile.setPassword("sam-secret");
    admin.createUser(profile);
    // The membership must exist before sign-in, since the redirect depends on the user's groups.
    admin.addMemberUser("sam", group);

    // CookieManager carries the session from the login page to the post, so the token belongs to
    // the same session. Redirects are not followed by default, so the 302 itself can be checked.
    HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    Matcher token = LOGIN_TOKEN.matcher(browser.send(HttpRequest.newBuilder(URI.create(base + "/portal/login.jsp")).build(),
        HttpResponse.BodyHandlers.ofString()).body());
    assertTrue(token.find());
    HttpResponse<String> signedIn = browser.send(HttpRequest.newBuilder(URI.create(base + "/auth"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("username=sam&password=sam-secret&X-APPIAN-CSRF-TOKEN=" + token.group(1)))
        .build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(302, signedIn.statusCode());
    // The Location header is absolute: base followed by the configured /tempo/news.
    assertEquals(base + "/tempo/news", signedIn.headers().firstValue("Location").orElse(""));
  }
}
