package com.torneno.common.webapi;

import com.google.gson.JsonObject;

/**
 * Formats a web API error as a JSON object with the members "code", "title", "message" and, when a
 * resource is known, "resource".
 */
public class WebApiErrorJsonFormatter implements WebApiErrorFormatter {

  public static final String CONTENT_TYPE = "application/json; charset=UTF-8";

  @Override
  public String getContentType() {
    return CONTENT_TYPE;
  }

  @Override
  public String format(String code, String title, String message, String resource) {
    JsonObject json = new JsonObject();
    json.addProperty("code", code);
    json.addProperty("title", title);
    json.addProperty("message", message);
    if (resource != null) {
      json.addProperty("resource", resource);
    }
    return json.toString();
  }
}
