package com.torneno.security.csrf;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.web.FilterInvocation;

public class CsrfMultipartChannelProcessor extends CsrfChannelProcessor {
	private static final Logger LOG = Logger.getLogger(CsrfMultipartChannelProcessor.class);

	public CsrfMultipartChannelProcessor(final FormLoginFilter formLoginFilter) {
		super(formLoginFilter);
		setSecureKeyword("REQUIRES_CSRF_MULTIPART_CHANNEL");
	}

	@Override
	public void decide(final FilterInvocation invocation, final Collection<ConfigAttribute> config) throws IOException, ServletException {
		for (ConfigAttribute attribute : config) {
			if (supports(attribute)) {
				HttpServletRequest httpRequest = invocation.getHttpRequest();

				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder()
						.append("Deciding CSRF validity for multipart request [URI=")
						.append(httpRequest.getRequestURI())
						.append(",query=").append(httpRequest.getQueryString())
						.append(",method=").append(httpRequest.getMethod())
						.append(",content-type=").append(httpRequest.getContentType())
						.append("]")
						.toString());
				}

				// By default, the request is considered invalid until its token has been verified.
				boolean isValid = false;
				// Use a try-catch here to ensure that if something bad happens, such as a session corruption,
				// we don't allow a bad request to continue and try to fix itself.
				try {
					isValid = CsrfTokenManager.get(httpRequest.getSession(false)).isValidMultipart(httpRequest);
				} catch (Exception e) {
					// If the token is invalid because:
					// we were unable to parse the request
					// we could not access the session
					// we were unable to decode the request

					LOG.error(e.getMessage(), e);
				}

				// Here we check if the request is a possible CSRF attack, and if so, we
				// immediately reject it.
				// The request parameters should have the same token
				// value as the session multipart token value.
				if (!isValid) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuilder()
							.append("Rejected: Request [URI=")
							.append(httpRequest.getRequestURI())
							.append(",query=").append(httpRequest.getQueryString())
							.append(",method=").append(httpRequest.getMethod())
							.append(",content-type=").append(httpRequest.getContentType())
							.append("] has been REJECTED since it's considered a possible CSRF attack.")
							.toString());
					}

					// Response to the client that the request is rejected, by using
					// secured entry point for the request.
					getEntryPoint().commence(httpRequest, invocation.getResponse());
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuilder()
							.append("Aproved: Request [URI=")
							.append(httpRequest.getRequestURI())
							.append(",query=").append(httpRequest.getQueryString())
							.append(",method=").append(httpRequest.getMethod())
							.append(",content-type=").append(httpRequest.getContentType())
							.append("] has been APPROVED against CSRF attacks.")
							.toString());
					}
				}
			}
		}
	}
}
