package com.torneno.security.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Cleans HTML with the shipped safehtml policy. */
public class StringSecurityUtilsTest {

  @Test
  public void cleanHtmlStripsAScriptAndKeepsALink() {
    assertEquals("<p>Hi <a href=\"https://example.com/x\">link</a></p>",
        StringSecurityUtils.cleanHtml("<p>Hi <script>alert(1)</script><a href=\"https://example.com/x\">link</a></p>"));
  }
}
