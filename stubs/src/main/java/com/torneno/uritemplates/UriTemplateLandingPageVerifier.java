// Stand-in for the platform's landing page check (a host, not rebuilt).
package com.torneno.uritemplates;

import com.torneno.suite.SuiteConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks that an address is a page of this application that may be a group's start page: it
 * starts with the application's base address and its path, after the context path, matches a
 * start page template.
 */
public class UriTemplateLandingPageVerifier {

  private final SuiteConfiguration suiteConfiguration;

  public UriTemplateLandingPageVerifier(SuiteConfiguration suiteConfiguration) {
    this.suiteConfiguration = suiteConfiguration;
  }

  public boolean isStartPageValidForGroups(String url) {
    String base = suiteConfiguration.getBaseUri();
    if (url == null || !url.startsWith(base)) {
      return false;
    }
    String rest = url.substring(base.length());
    String path;
    try {
      path = new URI(rest).getPath();
    } catch (URISyntaxException e) {
      return false;
    }
    if (path == null) {
      return false;
    }
    if (path.length() > 1 && path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    for (UriTemplates.Template t : UriTemplates.TEMPLATES.values()) {
      if (t.startPage && t.pattern.matcher(path).matches()) {
        return true;
      }
    }
    return false;
  }
}
