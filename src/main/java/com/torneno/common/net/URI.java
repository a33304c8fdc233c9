package com.torneno.common.net;

import java.net.URISyntaxException;

/**
 * A URI whose parts can be changed after parsing (java.net.URI is immutable). Parsing and
 * {@link #toString()} follow java.net.URI.
 */
public class URI {
  private java.net.URI uri;

  public URI(String text) throws URISyntaxException {
    this.uri = new java.net.URI(text);
  }

  public String getScheme() {
    return uri.getScheme();
  }

  public String getHost() {
    return uri.getHost();
  }

  public int getPort() {
    return uri.getPort();
  }

  /** The decoded path ("" when the URI has none). */
  public String getPath() {
    return uri.getPath() == null ? "" : uri.getPath();
  }

  public String getQuery() {
    return uri.getQuery();
  }

  /** Replaces the path, keeping scheme, authority, query and fragment. */
  public void setPath(String path) {
    try {
      java.net.URI base = new java.net.URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(),
          uri.getPort(), path, null, null);
      StringBuilder sb = new StringBuilder(base.toString());
      if (uri.getRawQuery() != null) {
        sb.append('?').append(uri.getRawQuery());
      }
      if (uri.getRawFragment() != null) {
        sb.append('#').append(uri.getRawFragment());
      }
      uri = new java.net.URI(sb.toString());
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Invalid path: " + path, e);
    }
  }

  @Override
  public String toString() {
    return uri.toString();
  }
}
