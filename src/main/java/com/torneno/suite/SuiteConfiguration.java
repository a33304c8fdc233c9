package com.torneno.suite;

import com.torneno.common.config.AbstractConfiguration;
import com.google.common.net.HostAndPort;

/**
 * Settings of the site (namespace {@code conf.suite}): the scheme, host, port and context path
 * under which the server is reached. The base URI is {@code scheme://host[:port]/contextPath}; the
 * port is left out when it is the scheme's default.
 */
public class SuiteConfiguration extends AbstractConfiguration {
  public static final String NAMESPACE = "conf.suite";

  public static final String SCHEME = "server.scheme";
  public static final String HOST = "server.host";
  public static final String PORT = "server.port";
  public static final String CONTEXT_PATH = "server.context-path";

  public SuiteConfiguration() {
    super(NAMESPACE, true);
  }

  /** {@code http} or {@code https}. */
  public String getScheme() {
    return getString(SCHEME, "http").toLowerCase(java.util.Locale.ROOT);
  }

  public String getHost() {
    return getString(HOST, "localhost");
  }

  public int getPort() {
    return getInt(PORT, 8080);
  }

  /** The context path without slashes, e.g. {@code suite}. */
  public String getContextPath() {
    String path = getString(CONTEXT_PATH, Constants.APPLICATION_CONTEXT);
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    while (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path;
  }

  public boolean isSchemeSecure() {
    return "https".equals(getScheme());
  }

  public HostAndPort getHostAndPort() {
    return HostAndPort.fromParts(getHost(), getPort());
  }

  /** {@code host:port}. */
  public String getServerAndPort() {
    return getHostAndPort().toString();
  }

  /** e.g. {@code http://localhost:8080/suite} (no trailing slash). */
  public String getBaseUri() {
    String scheme = getScheme();
    int port = getPort();
    boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
    String contextPath = getContextPath();
    return scheme + "://" + (defaultPort ? getHost() : getServerAndPort())
        + (contextPath.isEmpty() ? "" : "/" + contextPath);
  }
}
