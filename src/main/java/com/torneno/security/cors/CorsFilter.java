package com.torneno.security.cors;

import com.torneno.cache.CacheManager;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.suite.Constants;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.EmbeddedInterfaceConfiguration;
import com.torneno.suite.cfg.SamlTestConfiguration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

/**
 * Checks the Origin header of incoming requests against the list of domains
 * allowed to send CORS requests to this server and rejects the request if
 * the origin is not allowed.
 * <p>
 * CORS check does the following, and will exit early if any step fails:
 * <ul>
 * <li>Requests without an Origin header are passed on unchanged, except for
 * the "/cors/refresh" path which clears the administered configuration cache;</li>
 * <li>OPTIONS requests are handled as pre-flight checks: the origin must be
 * allowed and an Access-Control-Request-Method header must be present;</li>
 * <li>Other requests whose origin equals this server's host and port are
 * passed on unchanged;</li>
 * <li>Any other origin must be on the set of allowed domains (or be the
 * SAML test IdP posting to the assertion consumer), in which case CORS
 * headers are added to the response.</li>
 * </ul>
 * Rejected requests get a 401 status.
 * <p>
 * For Internet Explorer (Trident) user agents a P3P header is added.
 */
public class CorsFilter implements Filter {

    private static final Logger LOG = Logger.getLogger(CorsFilter.class);

    private final String ADMIN_CONFIG_CACHE_KEY = "administeredConfiguration";

    static final String METHOD_OPTIONS = "OPTIONS";
    static final String METHOD_POST = "POST";
    static final String METHOD_PUT = "PUT";
    static final String METHOD_GET = "GET";
    static final String METHOD_DELETE = "DELETE";

    private static class CorsResponse extends HttpServletResponseWrapper {
        private static final Set<String> RESPONSE_HEADER_NAMES = Collections.unmodifiableSet(Sets.newHashSet(HEADER_ACCESS_CONTROL_ALLOW_ORIGIN, HEADER_ACCESS_CONTROL_ALLOW_CREDENTIALS, HEADER_ACCESS_CONTROL_EXPOSE_HEADERS,
                HEADER_VARY, HEADER_P3P));

        CorsResponse(HttpServletResponse response) {
            super(response);
        }

        /**
         * Keep the CORS headers when the response gets reset.
         */
        @Override
        public void reset() {
            Map<String, String> corsHeaders = getCorsHeaders();
            super.reset();
            for (String headerName : corsHeaders.keySet()) {
                setHeader(headerName, corsHeaders.get(headerName));
            }
        }

        private Map<String, String> getCorsHeaders() {
            Map<String, String> corsHeaders = new HashMap<>();
            for (String headerName : getHeaderNames()) {
                if (RESPONSE_HEADER_NAMES.contains(headerName)) {
                    corsHeaders.put(headerName, getHeader(headerName));
                }
            }
            return corsHeaders;
        }
    }

    /**
     * Enforcing ASCII visible characters except delimiters.
     */
    private static final Pattern VALID_HEADER = Pattern.compile("^[\\x21-\\x7e&&[^]\\[}{()<>@,;:\\\\\"/?=]]+$");

    // formatting constants
    static final String HEADER_ACCESS_CONTROL_REQUEST_METHOD = "Access-Control-Request-Method";
    static final String HEADER_ACCESS_CONTROL_REQUEST_HEADERS = "Access-Control-Request-Headers";
    static final String HEADER_ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
    static final String HEADER_ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
    static final String HEADER_ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";
    static final String HEADER_ACCESS_CONTROL_ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials";
    static final String HEADER_ACCESS_CONTROL_EXPOSE_HEADERS = "Access-Control-Expose-Headers";
    static final String HEADER_ACCESS_CONTROL_MAX_AGE = "Access-Control-Max-Age";
    static final String HEADER_VARY = "Vary";
    static final String HEADER_USER_AGENT = "User-Agent";
    static final String HEADER_P3P = "P3P";
    static final String DEFAULT_P3P = "CP=\"This site does not support P3P policies\"";

    private static final String MAX_PREFLIGHT_AGE = "3600";

    private String supportedMethods;
    private String exposedHeaders;
    private String supportedHeaders;

    public CorsFilter() {
        // supported methods by this filter (for this server)
        supportedMethods = String.join(", ", new String[] {
                METHOD_GET,
                METHOD_POST,
                METHOD_PUT,
                METHOD_DELETE });
        // exposes these response headers for use by remote client (in case needed!)
        exposedHeaders = String.join(", ", new String[] {
                "Link",
                "appianError",
                "X-APPIAN-CSRF-TOKEN",
                "X-GWT-Permutation",
                "P3P",
                "X-Appian-Cached-Datatypes",
                "X-Appian-Ui-State",
                "__appianCsrfToken",
                "__appianMultipartCsrfToken" });
        // supported headers for incoming request.
        supportedHeaders = new StringBuilder(exposedHeaders)
                .append(", ")
                .append("Content-Type, ")
                .append("x-appian-suppress-www-authenticate, ")
                .append("x-appian-ui-state, ")
                .append("accept-language, ")
                .append("x-appian-csrf-token, ")
                .append("x-appian-features, ")
                .append("x-atom-content-type, ")
                .append("X-Requested-With, ")
                .append("x-gwt-module-base, ")
                .append("x-gwt-permutation, ")
                .append("Origin").toString();
    }

    /**
     * @return Set of Strings that are hostnames of allowed domains.
     */
    public static Set<String> getAllowedDomains() {
        // read through the factory on each call, so a cleared cache (/cors/refresh) takes effect
        return ConfigurationFactory.getConfiguration(EmbeddedInterfaceConfiguration.class).getAllowedOriginList();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
            throw new ServletException("Cannot filter non-HTTP requests/responses");
        }
        HttpServletResponse localResponse = (HttpServletResponse) response;
        HttpServletRequest localRequest = (HttpServletRequest) request;

        maybeApplyP3PHeader(localRequest, localResponse);

        try {
            doFilter(localRequest, localResponse, chain);
        } catch (ServletException e) {
            // if anything bad happen, deny access with a 401 status.
            localResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            LOG.error("CORS request rejected; invalid request from " + request.getRemoteHost() + " " + "to " + localRequest.getServletPath(), e);
        }
    }

    private void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String origin = CorsUtil.getRawOrigin(request);
        // test all CORS requests first, if a valid Origin header exists with CORS
        // refuse invalid domains ASAP.
        if (origin == null) { // not CORS really, none of our concern, but just make sure that the refresh servlet gets called...

            String path = request.getServletPath();
            if (path.equals("/cors/refresh")) {
                CacheManager.getInstance().getCache(ADMIN_CONFIG_CACHE_KEY).clear();
                response.setStatus(HttpServletResponse.SC_OK);
            } else {
                chain.doFilter(request, response);
            }
            return;
        } else {
            origin = CorsUtil.extractDomain(origin);
        }

        switch (request.getMethod()) {
        case METHOD_OPTIONS:
            // CORS pre-flight request.
            handlePreflightRequest(origin, request, response);
            break;
        case METHOD_POST:
        case METHOD_PUT:
        case METHOD_GET:
        case METHOD_DELETE:
        default:
            String host = CorsUtil.getHostAndPort();
            if (origin.equals(host)) {
                // same domain, no need to use special CORS headers for same domain requests.
                chain.doFilter(request, response);
                return;
            }
            // cross-origin request: check the origin and add CORS headers
            handleNormalRequest(origin, request, response, chain);
            break;
        }
    }

    private void maybeApplyP3PHeader(HttpServletRequest req, HttpServletResponse resp) {
        String userAgent = req.getHeader(HEADER_USER_AGENT);
        if (userAgent != null && userAgent.toLowerCase().contains("trident")) {
            resp.addHeader(HEADER_P3P, DEFAULT_P3P);
        }
    }

    /**
     * Handles a cross-origin, non pre-flight request.
     *
     * @param origin of request.
     * @param request
     * @param response
     * @param chain
     * @throws ServletException
     * @throws IOException
     */
    private void handleNormalRequest(String origin, HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        if (!isAllowedOriginDomain(request, origin)) {
            throw new ServletException("CORS origin denied " + origin + " not on allowed list:" + getAllowedDomains());
        }

        // also, make sure the request method is supported
        String method = request.getMethod().toUpperCase();
        if (isNotSupportedMethod(method)) {
            throw new ServletException("Unsupported HTTP method:" + method);
        }

        // Add CORS headers
        // doesn't seem to be a need for * (legit request would send explicit Origin header)
        response.addHeader(HEADER_ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");
        response.addHeader(HEADER_ACCESS_CONTROL_ALLOW_ORIGIN, CorsUtil.toOrigin(request));
        response.addHeader(HEADER_ACCESS_CONTROL_ALLOW_METHODS, supportedMethods);
        response.addHeader(HEADER_VARY, "Origin"); // pre-flight computed Access-Control headers possible vary by Origin.
        response.addHeader(HEADER_ACCESS_CONTROL_EXPOSE_HEADERS, exposedHeaders);

        // wrap the response so the CORS headers survive a reset of the response.
        HttpServletResponse wrapped = new CorsResponse(response);
        chain.doFilter(request, wrapped);
    }

    @Override
    public void init(FilterConfig con) throws ServletException {
        // intentional noop.
    }

    /**
     * Handles a CORS pre-flight request.
     *
     * @param origin
     *            of request. Non null. Not on allowed domains will always be
     *            rejected.
     * @param request
     * @param response
     * @throws ServletException
     */
    private void handlePreflightRequest(String origin, HttpServletRequest request, HttpServletResponse response) throws ServletException {
        if (!isAllowedOriginDomain(request, origin)) {
            throw new ServletException("CORS origin denied " + origin + " not on allowed list:" + getAllowedDomains());
        }
        String requestMethodHeader = request.getHeader(HEADER_ACCESS_CONTROL_REQUEST_METHOD);
        if (requestMethodHeader == null) {
            throw new ServletException("Invalid preflight CORS request: Missing " + HEADER_ACCESS_CONTROL_REQUEST_METHOD + " header");
        }
        String requestedMethod = requestMethodHeader.toUpperCase();

        String rawRequestHeadersString = request.getHeader(HEADER_ACCESS_CONTROL_REQUEST_HEADERS);
        // just to make sure it no funny field names are passed in, parse the header list and re-format it
        String[] requestHeaderValues = parseMultipleHeaderValues(rawRequestHeadersString);
        String[] requestHeaders = new String[requestHeaderValues.length];
        for (int i = 0; i < requestHeaders.length; i++) {
            requestHeaders[i] = formatCanonical(requestHeaderValues[i]);
        }

        if (isNotSupportedMethod(requestedMethod)) {
            throw new ServletException("Unsupported HTTP method: " + requestedMethod);
        }

        // got legal pre-flight request, set response headers
        response.addHeader(HEADER_ACCESS_CONTROL_ALLOW_ORIGIN, CorsUtil.toOrigin(request));
        response.addHeader(HEADER_ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");//make sure client can send a cookie securely
        response.addHeader(HEADER_VARY, "Origin"); // pre-flight computed response access control headers vary by origin root header requested
        response.addHeader(HEADER_ACCESS_CONTROL_MAX_AGE, MAX_PREFLIGHT_AGE);
        response.addHeader(HEADER_ACCESS_CONTROL_ALLOW_METHODS, supportedMethods);
        if (rawRequestHeadersString != null) {
            // reflect the complete list of headers requested by the client
            response.addHeader(HEADER_ACCESS_CONTROL_ALLOW_HEADERS, rawRequestHeadersString);
        } else {
            response.addHeader(HEADER_ACCESS_CONTROL_ALLOW_HEADERS, supportedHeaders);
        }
    }

    /**
     * Logic may change in future to exempt some methods that are not allowed.
     * Currently no methods are forbidden but this method provided so if one or
     * more special cases occur, only here that needs to be added for general
     * application.
     *
     * @param requestedMethod
     * @return true if method is not supported.
     */
    private boolean isNotSupportedMethod(String requestedMethod) {
        return false;
    }

    private static String[] parseMultipleHeaderValues(String headerValue) {
        if (headerValue == null) {
            return new String[0];
        }
        String trimmedHeaderValue = headerValue.trim();
        if (trimmedHeaderValue.isEmpty()) {
            return new String[0];
        }
        return trimmedHeaderValue.split("\\s*,\\s*|\\s+");
    }

    /**
     * @param name
     *            of header to be formatted. Non null. Must be valid.
     * @return header string with first letter after '-' hyphen in chars
     *         uppercased and all remaining letters downcased.
     * @throws ServletException
     */
    public static String formatCanonical(String name) throws ServletException {

        String nameTrimmed = name.trim();
        int nameTrimmedLength = nameTrimmed.length();
        if (nameTrimmedLength == 0) {
            throw new ServletException("Invalid preflight CORS request: The header field name must not be an empty string");
        }
        // make sure that the merged name is valid possible header field name through regular pattern match test
        assert VALID_HEADER != null;
        if (!VALID_HEADER.matcher(nameTrimmed).matches()) {
            throw new ServletException("Invalid header field name syntax (see RFC 2616)");
        }
        String[] tokens = nameTrimmed.toLowerCase().split("-");
        StringBuilder out = new StringBuilder(nameTrimmedLength);

        int tokensLength = tokens.length;
        // iterate through all tokens in order
        for (int i = 0; i < tokensLength; i++) {
            char[] c = tokens[i].toCharArray(); // get current token turn into char array so we can manipulate individual chars
            c[0] = Character.toUpperCase(c[0]); // make first char upper case
            if (i >= 1) {// add '-' joiners
                out.append('-');
            }
            out.append(c); // add token to formatted string.
        }
        return out.toString();
    }

    /**
     * 
     * @param request
     *            http servlet request
     * @param requestOrigin
     *            expects hostName if port 80/443 or hostname:port. String.
     *            Non-null.
     * @return true if the origin equals this server's host and port, matches
     *         one of the allowed domains (ignoring case, with the default port
     *         of the request scheme added when no port is given), or is the
     *         SAML test IdP posting to the assertion consumer URL.
     */
    @VisibleForTesting
    static boolean isAllowedOriginDomain(HttpServletRequest request, String requestOrigin) {
        // End early for quick easy match for situations such as co-located client
        String server = CorsUtil.getHostAndPort();
        if (server.equals(requestOrigin)) {
            return true;
        }

        String normalizedRequestOrigin = normalizeOriginDomain(request, requestOrigin);

        // compare against each allowed domain, both normalized to host:port, ignoring case.
        for (String allowedDomain : getAllowedDomains()) {
            String normalizedAllowedDomain = normalizeOriginDomain(request, allowedDomain);

            if (normalizedRequestOrigin.equalsIgnoreCase(normalizedAllowedDomain)) {
                return true;
            }
        }

        try {
            return isValidRequestForSamlTestLogin(request, normalizedRequestOrigin);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static String normalizeOriginDomain(HttpServletRequest request, String originDomain) {
        if (originDomain.contains(":")) {
            // only values with ":" are ones that have explicit port values
            return originDomain;
        } else {
            // explicit port was not given - so resolve based on the request scheme
            String portExtension = getPortExtensionByProtocol(request);

            return originDomain + portExtension; // now is of the form host:port
        }
    }

    private static String getPortExtensionByProtocol(HttpServletRequest request) {
        String protocol = request.getScheme();
        if (protocol.equalsIgnoreCase("https")) {
            return ":443";
        } else {
            return ":80";
        }
    }
    
    /*
     * The domain url of the IDP is usually different than the app url and therefore we have to handle the validation separately. 
     */

    private static boolean isValidRequestForSamlTestLogin(HttpServletRequest request, String origin) throws URISyntaxException {
        return isRequestUrlSetToSamlAssertionConsumerUrl(request) && isRequestFromSamlTestIdp(request, origin);
    }

    private static boolean isRequestUrlSetToSamlAssertionConsumerUrl(HttpServletRequest request) throws URISyntaxException {
        URI uri = new URI(request.getRequestURI());
        String assertionConsumerUrl = "/" + Constants.APPLICATION_CONTEXT + "/saml/AssertionConsumer";
        return uri.getPath().equalsIgnoreCase(assertionConsumerUrl);
    }

    /*
     * Handles the case where user is logged into IDP and then returns to Appian. The origin
     * header comes from the IDP site.
     */

    private static boolean isRequestFromSamlTestIdp(HttpServletRequest request, String origin) throws URISyntaxException {
        SamlTestConfiguration samlTestConfig = ApplicationContextHolder.getBean(SamlTestConfiguration.class);
        String samlTestIdpDomain = new URI(samlTestConfig.getIdpLoginUrl()).getAuthority();
        String normalizedSamlTestIdpDomain = normalizeOriginDomain(request, samlTestIdpDomain);
        return normalizedSamlTestIdpDomain.equalsIgnoreCase(origin);
    }
}
