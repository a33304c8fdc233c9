/*
 * Decides whether a request's Origin, or on a fixed set of CORS paths its Referer, names a
 * configured allowed domain or the server's own configured host. Header values are reduced by
 * extractDomain to a lowercase host[:port] and compared through CorsFilter's allowed-domain check
 * and with getHostAndPort. getHttpRequest strips request wrappers first, so headers and servlet
 * path come from the underlying request.
 */
package com.torneno.security.cors;

import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.net.HostAndPort;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;

public final class CorsUtil {
	public static final String HEADER_ORIGIN = "Origin";
	public static final String HEADER_REFERER = "Referer";

	private CorsUtil() {
		// Prevent class instantiation
	}

	// should handle invalid domains like "http://" and proper subdomain parsing
	static String extractDomain(String origin) {
		int first = origin.indexOf("//");
		if (first != -1) {
			origin = origin.substring(first + 2);
		}

		int end = origin.indexOf('/');
		if (end != -1) {
			origin = origin.substring(0, end);
		}
		return origin.toLowerCase(); // just lowercase once we have already made the substring
	}

	/* Unwraps the request and casts it to HttpServletRequest */
	private static HttpServletRequest getHttpRequest(ServletRequest request) {
		ServletRequest httpRequest = request;
    // Walks to the innermost request; the cast throws ClassCastException if that is not an
    // HttpServletRequest.
    while (httpRequest instanceof ServletRequestWrapper) {
      httpRequest = ((ServletRequestWrapper) httpRequest).getRequest();
    }
		return (HttpServletRequest) httpRequest;
	}

	public static boolean isAllowedOrigin(ServletRequest request, boolean allowSameDomain) {
		HttpServletRequest httpReq = getHttpRequest(request);
		String origin = httpReq.getHeader(HEADER_ORIGIN);
		if (origin == null) {
			return true; // not cors
		} else {
			String extractedDomain = CorsUtil.extractDomain(origin);
			if (CorsFilter.isAllowedOriginDomain(httpReq, extractedDomain)) {
				return true;
			}
			// With allowSameDomain false only configured domains pass.
			return allowSameDomain && extractedDomain.equals(getHostAndPort());
		}
	}

	/* Returns true if the Origin (or the Referer on a CORS URI) is an allowed domain or the server's own domain. */
	public static boolean isAllowedOriginOrReferrer(ServletRequest request) {
		String originOrReferrer = CorsUtil.getRawOrigin(request);
		if (originOrReferrer == null) {
			return false;
		}
		
		String domain = CorsUtil.extractDomain(originOrReferrer);
		return CorsFilter.isAllowedOriginDomain(getHttpRequest(request), domain) || domain.equals(getHostAndPort());
	}
	
	static String getRawOrigin(ServletRequest req) {
		HttpServletRequest request = getHttpRequest(req);

		String origin = request.getHeader(HEADER_ORIGIN);
		// An Origin of the literal text "null" is treated as absent, so the Referer rule applies.
		if ("null".equals(origin)) {
			origin = null;
		}
		if (origin == null) {
			origin = request.getHeader(HEADER_REFERER);
			if (origin != null) {
				// A Referer counts only on CORS URIs; elsewhere such a request has no origin.
				return isCorsUri(request) ? origin.toLowerCase() : null;
			}
		}
		return origin == null ? null : origin.toLowerCase();
	}
	
	/*
	 * Returns true if the httpRequest is to a Cors aware URI.
	 */
	public static boolean isCorsUri(ServletRequest req) {
		HttpServletRequest request = getHttpRequest(req);
		String path = request.getServletPath();
		// One trailing slash is dropped, so /cors/ matches /cors.
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		switch (path) {
		case "/cors":
		case "/cors/wc":
		case "/cors/io":
		case "/tempo/file-web":
		case "/tempo/file-web-encrypt":
			return true;
		}
		return false;
	}

	public static String toOrigin(ServletRequest req) throws ServletException {
		String origin = getRawOrigin(req);
		if (origin != null) {
			if (origin.indexOf("//") == -1) {
				throw new ServletException("Malformed origin header: " + origin + " requires protocol://");
			}
			return origin.split("//")[0] + "//" + extractDomain(origin);
		} else {
			return req.getScheme() + "://" + getHostAndPort();
		}
	}

	static String getHostAndPort() {
		HostAndPort hostAndPort = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getHostAndPort();
		// Lowercased to match extractDomain; the port is added only when configured, giving a.com
		// or a.com:8443.
		return hostAndPort.getHostText().toLowerCase() + (hostAndPort.hasPort() ? ":" + hostAndPort.getPort() : "");
	}
}
