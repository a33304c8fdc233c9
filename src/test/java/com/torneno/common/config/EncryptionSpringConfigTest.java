/*
 * Checks that a value encrypted in one Spring context built from EncryptionSpringConfig decrypts
 * in a second, separate context. Each test points security.home at a new temporary folder. The
 * Before and After methods swap that system property in and restore it afterwards, so other tests
 * keep their own setting.
 */
package com.torneno.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.torneno.suiteapi.encryption.EncryptionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class EncryptionSpringConfigTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  private String previousHome;

  @Before
  public void setHome() {
    previousHome = System.getProperty("security.home");
    System.setProperty("security.home", home.getRoot().getPath());
  }

  @After
  public void restoreHome() {
    // The property is cleared when it was unset before, because System.setProperty throws
    // NullPointerException on a null value.
    if (previousHome == null) {
      System.clearProperty("security.home");
    } else {
      System.setProperty("security.home", previousHome);
    }
  }

  @Test
  public void encryptedValueDecryptsAfterARestart() {
    String encrypted;
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(EncryptionSpringConfig.class)) {
      encrypted = context.getBean(EncryptionService.class).encryptToString("bind-password");
    }
    // Rules out an encryption that returns its input unchanged, which would let the round trip
    // pass without any encryption.
    assertNotEquals("bind-password", encrypted);
    // A second start reads the key store written by the first one.
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(EncryptionSpringConfig.class)) {
      assertEquals("bind-password", context.getBean(EncryptionService.class).decryptFromString(encrypted));
    }
  }
}
