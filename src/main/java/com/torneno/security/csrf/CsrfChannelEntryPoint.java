package com.torneno.security.csrf;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.web.access.channel.ChannelEntryPoint;

/**
 * Entry point for the {@link CsrfChannelProcessor}. This will return a
 * 401 (Unauthorized) when CSRF attack is detected.
 */
public class CsrfChannelEntryPoint implements ChannelEntryPoint {
  private static final Logger LOG = Logger.getLogger(CsrfChannelEntryPoint.class);

  @Override
  public void commence(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // This is where we return that the request is security vulnerable.
    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder()
          .append("Commence response submission for incoming request [URI=")
          .append(request.getRequestURI())
          .append(",query=").append(request.getQueryString())
          .append(",method=").append(request.getMethod())
          .append(",content-type=").append(request.getContentType())
          .append("] with an unauthorized (").append(HttpServletResponse.SC_UNAUTHORIZED).append(") code.")
          .toString());
    }

    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
  }

}
