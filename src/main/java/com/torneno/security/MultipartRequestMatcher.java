/*
 * Spring Security request matcher that accepts multipart form submissions by handing the test to
 * Commons FileUpload, which requires a POST method and a content type starting with multipart/.
 */
package com.torneno.security;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class MultipartRequestMatcher implements RequestMatcher {
  private static final Logger LOG = Logger.getLogger(MultipartRequestMatcher.class);

  public boolean matches(HttpServletRequest request) {
    // The guard skips building the long message when debug logging is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Checking match of request [URI=" + request.getRequestURI() +
              ",content-type=" + request.getContentType() + ",method=" + request.getMethod() + "] " +
              "against \"multipart/\" content-type and POST HTTP method.");
    }
    return ServletFileUpload.isMultipartContent(request);
  }
}
