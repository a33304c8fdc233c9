// Stand-in for the platform's address template export (a host, not rebuilt).
package com.torneno.uritemplates;

import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Map;

import org.json.JSONObject;

public final class UriTemplateJsonSerialization {

  private UriTemplateJsonSerialization() {
  }

  /**
   * The application's page address templates as a JSON object, name to template.
   *
   * @param withContextPath true to start each template with the context path, e.g. "/suite/tempo"
   */
  public static JSONObject getApplicationUriTemplates(boolean withContextPath) {
    String prefix = "";
    if (withContextPath) {
      String contextPath = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getContextPath();
      prefix = contextPath.isEmpty() ? "" : "/" + contextPath;
    }
    JSONObject json = new JSONObject();
    for (Map.Entry<String, UriTemplates.Template> e : UriTemplates.TEMPLATES.entrySet()) {
      json.put(e.getKey(), prefix + e.getValue().template);
    }
    return json;
  }
}
