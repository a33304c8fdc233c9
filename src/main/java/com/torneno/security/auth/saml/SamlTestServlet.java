/*
 * Runs a two-request SAML sign-on test against the test SAML settings. service builds a fresh
 * Spring context from SamlTestSpringConfig for each request and passes it to handleRequest, which
 * sends GET to handleGet and POST to handlePost. The GET stores the testKey parameter in the HTTP
 * session and sends the single sign-on request to the IdP. The IdP's POST is matched to that
 * session key, authenticated, and checked against the user already logged in; on success the key
 * is written to the test configuration. A POST that finds the key ends by forwarding to the
 * test-completed JSP, with a failure code in a request attribute or none on success.
 */
package com.torneno.security.auth.saml;

import com.torneno.ap2.common.RelativeInternalURI;
import com.torneno.security.auth.AppianRedirectStrategy;
import com.torneno.security.auth.AutoCreateUserData;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.auth.saml.exception.AssertionFailedException;
import com.torneno.security.auth.saml.exception.IdpEntityMismatchException;
import com.torneno.security.auth.saml.exception.IdpEntityMissingException;
import com.torneno.security.auth.saml.exception.IncorrectTestUserException;
import com.torneno.security.auth.saml.exception.InvalidAppianUserException;
import com.torneno.security.auth.saml.exception.NoTrustedAssertionException;
import com.torneno.security.auth.saml.exception.SecurityPolicyViolatedException;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.SamlConfiguration;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.security.auth.AppianUserDetails;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.core.Authentication;

/**
 * Tests SAML configuration settings by going through the SSO workflow up to logging in a user.
 *
 * Test-phase 1: a GET stores the test key in the session and sends a single sign-on request to the IdP.
 *
 * Test-phase 2: a POST processes the SAML response from the IdP and authenticates the user from it with {@code SamlAuthenticator#authenticateUser}; on success the test key is saved in the administered configuration.
 *
 * A separate AnnotationConfigApplicationContext is created and closed for each request.
 */
public class SamlTestServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger LOG = Logger.getLogger(SamlTestServlet.class);

  /**
   * Query parameter read by handleGet; if it is absent, any key stored by an earlier GET in the
   * same session stays in place.
   */
  static final String TEST_KEY_QUERY_PARAM                = "testKey";
  /**
   * Request attribute that carries a failure code to the test-completed JSP; handlePost leaves it
   * unset when the test passes.
   */
  public static final String ERROR_MESSAGE_ATTRIBUTE = "errorMessage";
  /**
   * The failure codes below are set under ERROR_MESSAGE_ATTRIBUTE, at most one per POST, since
   * only one catch branch or the no-assertion branch runs; FAILED_TO_DECODE_MESSAGE covers both
   * decoding errors and OpenSAML security errors.
   */
  public static final String FAILED_DUE_TO_NO_ASSERTION_MESSAGE = "NoAssertion";
  public static final String FAILED_TO_DECODE_MESSAGE = "FailedDecode";
  public static final String FAILED_DUE_TO_SECURITY_POLICY_MESSAGE = "FailedSecurity";
  public static final String FAILED_TO_FIND_ATTRIBUTES_MESSAGE = "FailedAttribute";
  public static final String FAILED_DUE_TO_MISSING_IDP_ENTITY = "FailedMissingIdp";
  public static final String FAILED_DUE_TO_MISMATCH_IDP_ENTITY = "FailedMismatchIdp";
  public static final String FAILED_DUE_TO_ASSERTION_FAILED_STATUS = "FailedAssertionStatus";
  public static final String FAILED_DUE_TO_NO_TRUSTED_ASSERTIONS = "FailedNoTrustedAssertions";
  public static final String FAILED_DUE_INVALID_APPIAN_USER = "FailedInvalidUser";
  public static final String FAILED_DUE_INCORRECT_TEST_USER_USED = "FailedIncorrectUser";
  public static final String FAILED_DUE_TO_UNEXPECTED_EXCEPTION_MESSAGE = "FailedUnexpected";

  public static final String SAML_TESTCOMPLETED_JSP = "/saml/testcompleted.jsp";

  /**
   * Session attribute that links the GET phase to the POST phase; it is removed once a POST has
   * been processed, so each key serves one test.
   */
  static final String SAML_TEST_KEY = "SAML-TEST-KEY";

  /**
   * Created once in init and shared by all requests; used only to send POSTs that have no stored
   * key back to the base URI.
   */
  private AppianRedirectStrategy appianRedirectStrategy;


  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Starts as null so the finally block can tell whether the constructor threw before any
    // context existed.
    AnnotationConfigApplicationContext context = null;
    try {
      context = new AnnotationConfigApplicationContext(SamlTestSpringConfig.class);
      handleRequest(request, response, context);
    } finally {
      if (context != null) {
        context.close();
      }
    }
  }

  @Override
  public void init() throws ServletException {
    super.init();
    this.appianRedirectStrategy = new AppianRedirectStrategy();
  }

  private void handleRequest(HttpServletRequest request, HttpServletResponse response, AnnotationConfigApplicationContext context) throws IOException {
    // Methods are compared case-insensitively; requests with any other method are not handled
    // here, and service still closes the context.
    if (request.getMethod().equalsIgnoreCase("GET")) {
      handleGet(context, request, response);
    }
    else if (request.getMethod().equalsIgnoreCase("POST")) {
      handlePost(context, request, response);
    }
  }

  private void handleGet(AnnotationConfigApplicationContext context, HttpServletRequest request, HttpServletResponse response) throws IOException {
    IdentityProviderManager identityProviderManager = context.getBean(IdentityProviderManager.class);
    Optional<String> testKey = Optional.ofNullable(request.getParameter(TEST_KEY_QUERY_PARAM));
    if (testKey.isPresent()) {
      // getSession creates a session when none exists, so the key is still there when the IdP's
      // POST arrives in the same session.
      request.getSession().setAttribute(SAML_TEST_KEY, testKey.get());
    }

    try {
      // Any failure to build or send the request is logged and answered with HTTP 500; the stored
      // test key is not removed in that case.
      identityProviderManager.sendSingleSignOnRequest(response);
    } catch (Exception e) {
      LOG.error("Error when trying to redirect to IDP", e);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  private void handlePost(AnnotationConfigApplicationContext context, HttpServletRequest request, HttpServletResponse response) throws IOException {
    String testKey = (String) request.getSession().getAttribute(SAML_TEST_KEY);
    // No key means no GET started a test in this session, or an earlier POST already consumed it;
    // the user is redirected to the base URI and nothing is recorded.
    if (testKey == null) {
      SuiteConfiguration configuration = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
      appianRedirectStrategy.sendRedirect(request, response, configuration.getBaseUri());
      return;
    }

    IdentityProviderManager identityProviderManager = context.getBean(IdentityProviderManager.class);
    // Fetched by name, which resolves to the samlConfig bean declared in SamlTestSpringConfig that
    // builds a SamlTestConfiguration.
    SamlConfiguration testSamlConfig = context.getBean("samlConfig", SamlConfiguration.class);
    GroupServiceHelper groupServiceHelper = context.getBean("groupServiceHelper", GroupServiceHelper.class);
    // Read once so the same lowercase-username rule applies to both the SAML authentication and
    // the group-membership check.
    boolean alsoAllowLowercaseUsername = testSamlConfig.alsoAllowLowercaseUsername();
    try {
      // An empty result means the response had no usable assertion; it is reported as NoAssertion
      // and no authentication is attempted.
      Optional<Authentication> authToken = identityProviderManager.createSamlAuthenticationToken(request);
      if (authToken.isPresent()) {
        SamlAuthenticator authenticator = context.getBean(SamlAuthenticator.class);
        UserProfile userFromSamlTest = authenticator.authenticateUser((SamlAuthToken) authToken.get(), alsoAllowLowercaseUsername);
        // The user already signed into this session, as opposed to the user named in the IdP
        // response.
        UserProfile userLoggedIntoAppian = ((AppianUserDetails) SpringSecurityContextHelper.getCurrentSecurityContext()).getUserProfile();
        // Usernames must match only when the session user is required to use SAML. For example,
        // with no group UUID configured the check is true, so IdP user u1 against session user u2
        // throws IncorrectTestUserException; if the group lookup fails, the mismatch is accepted.
        if (userMustAuthThroughSaml(userLoggedIntoAppian, testSamlConfig.getGroupUuid(), groupServiceHelper, alsoAllowLowercaseUsername) && !userFromSamlTest.getUsername()
            .equals(userLoggedIntoAppian.getUsername())) {
          throw new IncorrectTestUserException();
        }
        // Reached only when authentication and the username check have both succeeded; storing the
        // key records that this test passed.
        testSamlConfig.getAdministeredConfiguration()
            .setValueFromString(SamlConfiguration.SamlProperty.SamlTestKey, testKey);
      } else {
        request.setAttribute(ERROR_MESSAGE_ATTRIBUTE, FAILED_DUE_TO_NO_ASSERTION_MESSAGE);
      }
    } catch (MessageDecodingException | org.opensaml.xml.security.SecurityException e) {
      request.setAttribute(ERROR_MESSAGE_ATTRIBUTE, FAILED_TO_DECODE_MESSAGE);
    } catch (IdpEntityMissingException e) {
      request.setAttribute(ERROR_MESSAGE_ATTRIBUTE, FAILED_DUE_TO_MISSING_IDP_ENTITY);
    } catch (IdpEntityMismatchException e) {
      request.setAttribute(ERROR_MESSAGE_ATTRIBUTE, FAILED_DUE_TO_MISMATCH_IDP_ENTITY);
    } catch (AutoCreateUserData.UserDataMissingException e) {
      request.setAttribute(ERROR_MESSAGE_ATTRIBUTE, FAILED_TO_FIND_ATTRIBUTES_MESSAGE);
    } catch (SecurityPolicyViolatedException e) {
      request.setAttribute(ERROR_MESSAGE_ATTRIBUTE, FAILED_DUE_TO_SECURITY_POLICY_MESSAGE);
    } catch (AssertionFailedException e) {
      request.setAttribute(ERROR_MESSAGE_ATTRIBUTE, FAILED_DUE_TO_ASSERTION_FAILED_STATUS);
    } catch (NoTrustedAssertionException e) {
      request.setAttribute(ERROR_MESSAGE_ATTRIBUTE, FAILED_DUE_TO_NO_TRUSTED_ASSERTIONS);
    } catch (InvalidAppianUserException e) {
      request.setAttribute(ERROR_MESSAGE_ATTRIBUTE, FAILED_DUE_INVALID_APPIAN_USER);
    } catch (IncorrectTestUserException e) {
      request.setAttribute(ERROR_MESSAGE_ATTRIBUTE, FAILED_DUE_INCORRECT_TEST_USER_USED);
    } catch (Exception e) {
      LOG.error("Unexpected exception during SAML authentication test", e);
      request.setAttribute(ERROR_MESSAGE_ATTRIBUTE, FAILED_DUE_TO_UNEXPECTED_EXCEPTION_MESSAGE);
    }
    // Runs after every caught outcome, so a repeated POST in this session falls into the no-key
    // redirect above.
    request.getSession().removeAttribute(SAML_TEST_KEY);
    redirectToTestCompletedPage(request, response);
  }

  private void redirectToTestCompletedPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Forward to the test-completed JSP without decorator or context path
    try {
      RelativeInternalURI page = new RelativeInternalURI(request, response);
      page.setPath(SAML_TESTCOMPLETED_JSP);
      page.setDecorator(null);
      page.addContextPath(false);
      // A server-side forward keeps the same request, so the error attribute set in handlePost
      // reaches the JSP. The dispatcher resolves a leading-slash path inside this web application,
      // which is why no context path is added.
      request.getRequestDispatcher(page.toString()).forward(request, response);

    } catch (ServletException e) {
      // Only ServletException is handled here; an IOException from the forward propagates to the
      // caller.
      LOG.error("Failed to redirect to testcompleted.jsp", e);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /* True when no auth group is configured or the user belongs to it; false on any lookup failure */
  private boolean userMustAuthThroughSaml(UserProfile loggedinUser, Optional<String> groupUuid, GroupServiceHelper groupServiceHelper, boolean isLowercaseUsername) {
    try {
      // Membership is checked with the same lowercase-username flag that was used for
      // authentication.
      return !groupUuid.isPresent() || groupServiceHelper.isUserMemberOfAuthGroup(loggedinUser.getUsername(), groupUuid.get(), isLowercaseUsername);
    } catch (InvalidGroupException | InvalidUserException e) {
      return false;
    } catch (Exception e) {
      return false;
    }
  }
}
