package com.torneno.security.csrf;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.channel.ChannelEntryPoint;
import org.springframework.security.web.access.channel.ChannelProcessor;

/**
 * Handles requests which match patterns configured for a CSRF-protected channel.
 * If the attribute defined for this channel is the same as {@link #secureKeyword},
 * the channel will require that the request carries a valid CSRF token; otherwise
 * the request is rejected through the {@link #entryPoint}.
 */
public class CsrfChannelProcessor implements ChannelProcessor {
  private static final Logger LOG = Logger.getLogger(CsrfChannelProcessor.class);
  private final FormLoginFilter formLoginFilter;
  private ChannelEntryPoint entryPoint = new CsrfChannelEntryPoint();
  private String secureKeyword = "REQUIRES_CSRF_CHANNEL";

  /**
   * @param formLoginFilter the login filter which intercepts login requests.
   */
  public CsrfChannelProcessor(final FormLoginFilter formLoginFilter) {
    this.formLoginFilter = formLoginFilter;
  }

  /**
   * Takes the requests and validates it against a web-based CSRF attack via Spring interfaces:
   * <code>{@link ChannelProcessor}</code> and <code>{@link ChannelEntryPoint}</code>
   *
   * @param invocation
   *          contains the secured object invocation and metadata.
   * @param config
   *          stores the request configuration attributes.
   * @throws IOException
   *           in case the CSRF attack transaction in {@link #entryPoint} is
   *           interrupted.
   * @throws ServletException
   *           in case the CSRF attack transaction in {@link #entryPoint} is
   *           interrupted.
   */
  @Override
  public void decide(final FilterInvocation invocation, final Collection<ConfigAttribute> config) throws IOException, ServletException {
    for (ConfigAttribute attribute : config) {
      if (supports(attribute)) {

        HttpServletRequest req = invocation.getHttpRequest();
        HttpServletResponse res = invocation.getHttpResponse();

        if (LOG.isDebugEnabled()) {
          LOG.debug(new StringBuilder()
            .append("Deciding CSRF validity for request [URI=")
            .append(req.getRequestURI())
            .append(",query=").append(req.getQueryString())
            .append(",method=").append(req.getMethod())
            .append(",content-type=").append(req.getContentType())
            .append("]")
            .toString());
        }

        // By default, the request is considered invalid until its token has been verified.
        boolean isValid = false;
        // Use a try-catch here to ensure that if something bad happens, such as a session corruption,
        // we don't allow a bad request to continue and try to fix itself.
        try {
          if (formLoginFilter.isLoginRequest(req, res)) {
            isValid = CsrfTokenManager.loginTokensMatch(req);
          }
          else {
            isValid = CsrfTokenManager.get(req.getSession(false)).isValid(req);
          }
        } catch (Exception e) {
          // If the token is invalid because:
          // we were unable to parse the request
          // we could not access the session
          // we were unable to decode the request

          LOG.error(e.getMessage(), e);
        }

        // Here we check if the request is a possible CSRF attack, and if so, we
        // immediately reject it.
        // The request headers or parameters should have the same token
        // value as the session token value.
        if (!isValid) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder()
              .append("Rejected: Request [URI=")
              .append(req.getRequestURI())
              .append(",query=").append(req.getQueryString())
              .append(",method=").append(req.getMethod())
              .append(",content-type=").append(req.getContentType())
              .append("] has been rejected since it's considered a possible CSRF attack.")
              .toString());
          }

          // Response to the client that the request is rejected, by using
          // secured entry point for the request.
          entryPoint.commence(req, invocation.getResponse());
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder()
              .append("Aproved: Request [URI=")
              .append(req.getRequestURI())
              .append(",query=").append(req.getQueryString())
              .append(",method=").append(req.getMethod())
              .append(",content-type=").append(req.getContentType())
              .append("] has been aproved against CSRF attacks.")
              .toString());
          }
        }
      }
    }
  }

  @Override
  public boolean supports(final ConfigAttribute attribute) {
    if ((attribute != null) && (attribute.getAttribute() != null) && attribute.getAttribute().equals(getSecureKeyword())) {
      return true;
    } else {
      return false;
    }
  }

  protected ChannelEntryPoint getEntryPoint() {
    return entryPoint;
  }

  protected String getSecureKeyword() {
    return secureKeyword;
  }

  protected void setEntryPoint(final ChannelEntryPoint entryPoint) {
    this.entryPoint = entryPoint;
  }

  protected void setSecureKeyword(final String secureKeyword) {
    this.secureKeyword = secureKeyword;
  }
}
