/*
 * Checks StringSecurityUtils: cleanHtml drops a script element together with its text but keeps
 * the paragraph and the link, and isValidCssProperty accepts the text-shadow "1px 1px 2px black"
 * but rejects "pink 1px 1px".
 */
package com.torneno.security.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appian.css.theme.ConfigurableStyleType;

import org.junit.Test;

/** Cleans HTML and checks CSS values with the shipped safehtml policy. */
public class StringSecurityUtilsTest {

  @Test
  public void cleanHtmlStripsAScriptAndKeepsALink() {
    // alert(1) goes with the script tags, and the link's href survives unchanged.
    assertEquals("<p>Hi <a href=\"https://example.com/x\">link</a></p>",
        StringSecurityUtils.cleanHtml("<p>Hi <script>alert(1)</script><a href=\"https://example.com/x\">link</a></p>"));
  }

  @Test
  public void textShadowChecksEveryPart() {
    assertTrue(StringSecurityUtils.isValidCssProperty(ConfigurableStyleType.TEXT_SHADOW, "1px 1px 2px black"));
    // The same parts in a different order, with the colour first, are rejected.
    assertFalse(StringSecurityUtils.isValidCssProperty(ConfigurableStyleType.TEXT_SHADOW, "pink 1px 1px"));
  }
}
