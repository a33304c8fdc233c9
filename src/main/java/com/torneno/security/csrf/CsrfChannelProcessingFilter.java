package com.torneno.security.csrf;

import com.torneno.suite.cfg.SamlConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.access.channel.ChannelDecisionManagerImpl;
import org.springframework.security.web.access.channel.ChannelProcessingFilter;
import org.springframework.security.web.access.channel.ChannelProcessor;
import org.springframework.security.web.access.intercept.DefaultFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Highest-level filter for protection against CSRF.
 * This filter is a sub-class of {@link ChannelProcessingFilter}
 * to mantain inter-operability with Spring API.
 *
 * <p>
 * Given that this filter may play along with multiple {@link ChannelProcessor}s,
 * it also facilitates a common approach for the validation process while delegating
 * a lot of interface implementation to Spring.
 * </p>
 *
 * <p>
 * Provide this filter with an initial map of {@link ConfigAttribute}s; the CSRF
 * {@link ChannelProcessor}s are registered by the filter itself.
 * </p>
 */
public class CsrfChannelProcessingFilter extends ChannelProcessingFilter {
  private static final Logger LOG = Logger.getLogger(CsrfChannelProcessingFilter.class);
  private final SamlConfiguration samlConfiguration;
  private final FormLoginFilter formLoginFilter;

  /**
   * Initializes the {@code ChannelProcessingFilter} with the given
   * configuration attributes map and the CSRF channel processors.
   *
   * @param map the mappings between request matchers and the configuration attributes for
   * that type of request.
   * @param samlConfiguration the class which holds SAML settings.
   * @param formLoginFilter the filter which handles form-based logins.
   */
  public CsrfChannelProcessingFilter(final LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> map,
      final SamlConfiguration samlConfiguration, final FormLoginFilter formLoginFilter) {
    super();

    ChannelDecisionManagerImpl channelDecisionManager = new ChannelDecisionManagerImpl();
    this.formLoginFilter = formLoginFilter;

    // All the channels below should be protected against CSRF attacks.
    List<ChannelProcessor> processors = new ArrayList<ChannelProcessor>();
    processors.add(new CsrfChannelProcessor(formLoginFilter));
    processors.add(new CsrfMultipartChannelProcessor(formLoginFilter));

    channelDecisionManager.setChannelProcessors(processors);

    DefaultFilterInvocationSecurityMetadataSource securityMetadataSource = new DefaultFilterInvocationSecurityMetadataSource(map);

    // Spring getter and setter's.
    super.setChannelDecisionManager(channelDecisionManager);
    super.setSecurityMetadataSource(securityMetadataSource);
    this.samlConfiguration = samlConfiguration;
  }

  @Override
  public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;

    if (request.getMethod().equals("POST") && request.getRequestURL().toString().equals(samlConfiguration.getAssertionConsumerUrl())) {
      // Skip processing when we have a SAML assertion consumer POST request as it is a signed SAML response with no CSRF token parameter.
      // We need to allow the request through the filter chain so that it can become a SAML credential, resulting in
      // a valid session for this session.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Skipped processing of request to SAML Assertion consumer [URI=" + request.getRequestURI() + "] for CSRF attacks.");
      }
      chain.doFilter(req, res);
      return;
    }

    Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
    boolean hasSession = request.getSession(false) != null;
    boolean isAuthenticated = (existingAuth != null && existingAuth.isAuthenticated());

    if ((hasSession && isAuthenticated) ||
        // Form logins POST to a different URL from the login page, so we need to allow pass-thru if the URL matches whatever
        // is configured in the Spring Security configuration.
        (formLoginFilter.isLoginRequest(request, response))) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Processing request [URI=" + request.getRequestURI() + "] for CSRF attacks.");
      }
      super.doFilter(req, res, chain);
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
          "Skipped processing of request [URI=" + request.getRequestURI() + "] for CSRF attacks since there's no active valid session."
        );
      }
      chain.doFilter(req, res);
    }
  }
}
