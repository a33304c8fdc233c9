package com.torneno.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.suite.cfg.LdapConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A namespace comes from the shipped defaults, overridden by the same file in the settings home. */
public class SettingsHomeOverrideTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();
  private String previousHome;

  @Before
  public void pointHomeAtTempFolder() {
    previousHome = System.setProperty(ConfigurationLoader.HOME_PROPERTY, home.getRoot().getAbsolutePath());
  }

  @After
  public void restoreHome() {
    if (previousHome == null) {
      System.clearProperty(ConfigurationLoader.HOME_PROPERTY);
    } else {
      System.setProperty(ConfigurationLoader.HOME_PROPERTY, previousHome);
    }
  }

  @Test
  public void homeFileOverridesShippedDefaults() throws Exception {
    LdapConfiguration ldap = new LdapConfiguration();
    // shipped conf/ldap.properties: LDAP off, a server URL the code does not default to
    assertFalse(ldap.isEnabled());
    assertEquals("ldap://localhost:389/dc=example,dc=com", ldap.getServerUrl());

    File override = new File(home.getRoot(), "conf/ldap.properties");
    override.getParentFile().mkdirs();
    Files.write(override.toPath(), "Enabled=true\nServerUrl=ldap://127.0.0.1:10389/o=test\n".getBytes(StandardCharsets.UTF_8));

    assertTrue(ldap.isEnabled());
    assertEquals("ldap://127.0.0.1:10389/o=test", new LdapConfiguration().getServerUrl());
    // keys the home file leaves out keep their shipped value
    assertEquals("(uid={0})", ldap.getSearchFilter());

    ldap.setProperty("Enabled", false);
    assertFalse(new LdapConfiguration().isEnabled());
    assertEquals("ldap://127.0.0.1:10389/o=test", new LdapConfiguration().getServerUrl());
  }
}
