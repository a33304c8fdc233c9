// Stand-in for the legacy portal's internal URL builder (a host, not rebuilt).
package com.torneno.ap2.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A URL inside this web application. By default it starts with the context path and, when a
 * decorator (page frame) is set, carries it as the "decorator" parameter. With the context path it
 * is a link for the browser and goes through {@link HttpServletResponse#encodeURL}; without it, it
 * is a path for a request dispatcher.
 */
public class RelativeInternalURI {

  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private String path = "/";
  private String decorator;
  private boolean addContextPath = true;

  public RelativeInternalURI(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
    this.response = response;
  }

  public void setPath(String path) {
    this.path = path;
  }

  /** A null decorator removes the parameter. */
  public void setDecorator(String decorator) {
    this.decorator = decorator;
  }

  public void addContextPath(boolean addContextPath) {
    this.addContextPath = addContextPath;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (addContextPath) {
      sb.append(request.getContextPath());
    }
    sb.append(path.startsWith("/") ? path : "/" + path);
    if (decorator != null) {
      sb.append(path.indexOf('?') >= 0 ? '&' : '?').append("decorator=").append(encode(decorator));
    }
    return addContextPath ? response.encodeURL(sb.toString()) : sb.toString();
  }

  private static String encode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
