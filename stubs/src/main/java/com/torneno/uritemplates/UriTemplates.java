// Stand-in for the platform's table of page address templates (a host, not rebuilt).
package com.torneno.uritemplates;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pages of the application, by name, as address templates relative to the context path. A
 * "{name}" part stands for one path segment. Templates marked as start pages may be a group's
 * landing page.
 */
final class UriTemplates {

  static final class Template {
    final String template;
    final boolean startPage;
    final Pattern pattern;

    Template(String template, boolean startPage) {
      this.template = template;
      this.startPage = startPage;
      StringBuilder regex = new StringBuilder();
      Matcher m = Pattern.compile("\\{[^/}]+\\}").matcher(template);
      int last = 0;
      while (m.find()) {
        regex.append(Pattern.quote(template.substring(last, m.start()))).append("[^/?#]+");
        last = m.end();
      }
      regex.append(Pattern.quote(template.substring(last)));
      this.pattern = Pattern.compile(regex.toString());
    }
  }

  static final Map<String, Template> TEMPLATES = new LinkedHashMap<>();

  static {
    TEMPLATES.put("login", new Template("/portal/loginPage.none", false));
    TEMPLATES.put("logout", new Template("/logout", false));
    TEMPLATES.put("setPassword", new Template("/personalization/setpassword.none", false));
    TEMPLATES.put("tempo", new Template("/tempo", true));
    TEMPLATES.put("tempoTab", new Template("/tempo/{tab}", true));
    TEMPLATES.put("site", new Template("/sites/{site}", true));
    TEMPLATES.put("sitePage", new Template("/sites/{site}/page/{page}", true));
    TEMPLATES.put("records", new Template("/records", true));
    TEMPLATES.put("reports", new Template("/reports", true));
  }

  private UriTemplates() {
  }
}
