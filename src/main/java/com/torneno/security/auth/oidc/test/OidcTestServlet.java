/*
 * Runs the browser side of an OIDC settings test. A request without authorization-response
 * parameters starts the flow: test data is switched on, an OAuth2 authorization request is
 * resolved for the test registration and saved, and the browser is redirected to the provider.
 * When the provider calls back, the response is processed and the token validated. The outcome is
 * recorded in the state manager, and the request is forwarded to a completion page, with an error
 * key set on failure. Collaborators are looked up in init, and test data is switched off after
 * every request.
 */
package com.torneno.security.auth.oidc.test;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.security.auth.oidc.AppianOidcClientRegistrationRepository;
import com.torneno.security.auth.oidc.OidcAuthCodeManager;
import com.torneno.security.auth.oidc.OidcAuthToken;
import com.torneno.security.auth.oidc.OidcUserDataMissingException;
import com.torneno.security.auth.oidc.test.exceptions.OidcIncorrectTestUserException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.AuthorizationRequestRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.util.MultiValueMap;

public class OidcTestServlet extends HttpServlet {
    public static final Logger LOG = LoggerFactory.getLogger(OidcTestServlet.class);

    private static final String ERROR_MESSAGE_ATTRIBUTE = "errorMessage";
    private static final String FAILED_DUE_TO_UNEXPECTED_EXCEPTION_MESSAGE = "FailedUnexpected";
    private static final String FAILED_DUE_INCORRECT_TEST_USER_USED = "FailedIncorrectUser";
    private static final String FAILED_DUE_INVALID_USER = "FailedInvalidUser";
    private static final String FAILED_TO_FIND_ATTRIBUTES_MESSAGE = "FailedAttribute";
    private static final String OIDC_AUTH_TEST_ERROR_MESSAGE = "Error occurred during OIDC authentication test: ";
    private static final String OIDC_TESTCOMPLETED_JSP = "/oidc/testcompleted.jsp";

    /**
     * One details source instance serves all requests; it is handed to the auth-code manager as a
     * supplier when the callback is processed.
     */
    private final AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource = new WebAuthenticationDetailsSource();
    private AuthorizationRequestRepository<OAuth2AuthorizationRequest> authorizationRequestRepository;
    private ClientRegistrationRepository clientRegistrationRepository;
    private RedirectStrategy redirectStrategy;
    private OidcTestStateManager oidcTestStateManager;
    private OidcRelativeInternalUriStringBuilder relativeInternalUriStringBuilder;
    private OidcTestValidator oidcTestValidator;
    private OidcAuthCodeManager oidcAuthCodeManager;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handleRequest(req, resp);
    }

    @Override
    public void init() throws ServletException {
        super.init();
        // Fields are filled from the application context here rather than by injection; the
        // container calls init before service, so they are set before any request is handled.
        this.authorizationRequestRepository = ApplicationContextHolder.getBean(AuthorizationRequestRepository.class);
        this.redirectStrategy = ApplicationContextHolder.getBean(RedirectStrategy.class);
        this.oidcTestStateManager = ApplicationContextHolder.getBean(OidcTestStateManagerImpl.class);
        this.clientRegistrationRepository = ApplicationContextHolder.getBean(AppianOidcClientRegistrationRepository.class);
        this.relativeInternalUriStringBuilder = ApplicationContextHolder.getBean(OidcRelativeInternalUriStringBuilder.class);
        this.oidcTestValidator = ApplicationContextHolder.getBean(OidcTestValidator.class);
        this.oidcAuthCodeManager = ApplicationContextHolder.getBean(OidcAuthCodeManager.class);
    }

    private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            if (isAuthorizationResponse(request)) {
                handleAuthorizationCodeResponse(request, response);
            } else {
                handleAuthorizationCodeRequest(request, response);
            }
        } finally {
            // The finally block switches test data off after both branches, even when they throw,
            // so test mode set during a request does not outlive it.
            oidcTestStateManager.stopUsingTestData();
        }
    }

    private boolean isAuthorizationResponse(HttpServletRequest request) {
        // The parameter map is converted into a multi-value map, and the auth-code manager decides
        // whether it forms an authorization response; anything it does not recognise is treated as
        // the start of a test.
        MultiValueMap<String, String> params = oidcAuthCodeManager.toMultiMap(request.getParameterMap());
        return oidcAuthCodeManager.isAuthorizationResponse(params);
    }

    private void handleAuthorizationCodeRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // Test data is switched on first so that the registration id and the client
            // registration lookup below run in test mode.
            oidcTestStateManager.startUsingTestData();

            // The resolver uses the base URI "/oauth2/authorization" and builds the request for
            // the explicit registration id; an unknown id makes resolve throw
            // IllegalArgumentException, which lands in the catch below.
            OAuth2AuthorizationRequestResolver requestResolver = new DefaultOAuth2AuthorizationRequestResolver(
                    clientRegistrationRepository, "/oauth2/authorization");
            OAuth2AuthorizationRequest authorizationRequest = requestResolver.resolve(request,
                    oidcTestStateManager.getOidcTestData(request).getRegistrationId());

            // The authorization request is saved before redirecting so the provider's callback can
            // be matched to it.
            authorizationRequestRepository.saveAuthorizationRequest(authorizationRequest, request, response);
            redirectStrategy.sendRedirect(request, response, authorizationRequest.getAuthorizationRequestUri());
        } catch (Exception e) {
            LOG.error("Error when trying to redirect to OIDC provider.", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void handleAuthorizationCodeResponse(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // If test mode is unavailable when the callback arrives, the browser is sent to
        // "{baseUrl}" and markTestCompletedWithSuccess is not called.
        if (oidcTestStateManager.isTestModeUnavailable()) {
            LOG.info("Redirecting to non-test base URL.");
            redirectStrategy.sendRedirect(request, response, "{baseUrl}");
            return;
        }

        // Test data is switched on again because the callback is a separate request, and the
        // earlier request's finally switched it off.
        oidcTestStateManager.startUsingTestData();
        processTestResponse(request, response);
        redirectToTestCompletedPage(request, response);
    }

    /**
     * Processes the OIDC test mode authorization response, validates the resulting token
     * and records the outcome in the OIDC test state manager.
     */
    private void processTestResponse(HttpServletRequest request, HttpServletResponse response) {
        // testSuccessful becomes true only after both processing and validation succeed, so the
        // finally records false for every caught exception.
        boolean testSuccessful = false;
        try {
            OidcAuthToken oidcAuthToken = oidcAuthCodeManager.process(request, response, () -> authenticationDetailsSource);
            oidcTestValidator.validate(oidcAuthToken);
            testSuccessful = true;
        } catch (OidcIncorrectTestUserException e) {
            setErrorPageMessage(request, e, FAILED_DUE_INCORRECT_TEST_USER_USED);
        } catch (InvalidUserException e) {
            setErrorPageMessage(request, e, FAILED_DUE_INVALID_USER);
        } catch (OidcUserDataMissingException e) {
            setErrorPageMessage(request, e, FAILED_TO_FIND_ATTRIBUTES_MESSAGE);
        } catch (Exception e) {
            // Unexpected exceptions are logged under their own message rather than the shared
            // prefix, and get the generic key "FailedUnexpected".
            LOG.error("Unexpected exception during OIDC authentication test: ", e);
            request.setAttribute(ERROR_MESSAGE_ATTRIBUTE, FAILED_DUE_TO_UNEXPECTED_EXCEPTION_MESSAGE);
        } finally {
            // Recording in finally stores the outcome for success and for every caught failure
            // before the forward to the completion page.
            oidcTestStateManager.markTestCompletedWithSuccess(testSuccessful);
        }
    }

    private void setErrorPageMessage(HttpServletRequest request, Exception e, String messageKey) {
        // Logs the prefixed message with the stack trace and stores the key under "errorMessage"
        // on the request, which is then forwarded to the completion page.
        LOG.error(OIDC_AUTH_TEST_ERROR_MESSAGE + e.getMessage(), e);
        request.setAttribute(ERROR_MESSAGE_ATTRIBUTE, messageKey);
    }

    private void redirectToTestCompletedPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // A server-side forward keeps request attributes such as the error key, whereas a
            // redirect would start a new request without them.
            String testCompletedUri = relativeInternalUriStringBuilder.toString(request, response, OIDC_TESTCOMPLETED_JSP);
            request.getRequestDispatcher(testCompletedUri).forward(request, response);
        } catch (ServletException e) {
            // Only ServletException becomes HTTP 500; an IOException from the forward propagates
            // out of handleRequest.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
