// Stand-in for the legacy portal's environment helpers (a host, not rebuilt).
package com.torneno.ap2.environment;

public final class EnvironmentUtils {

  private EnvironmentUtils() {
  }

  /** The environment a request is served in (for example the web or mobile client), put in the request as "$env". */
  public enum Environment {
    WEB("web"),
    MOBILE("mobile"),
    EMBEDDED("embedded");

    private final String id;

    Environment(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }
}
