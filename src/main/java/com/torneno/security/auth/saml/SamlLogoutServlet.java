/*
 * Handles SAML logout traffic at a single endpoint. service() gets a message context from the
 * request through the identity provider manager, then hands the request, response and context to
 * the logout-request handler or the logout-response handler. The three collaborators are set
 * either in init() from the Spring context or through the test constructor, and service() needs
 * them set first. Any other message type, or any exception thrown while extracting or handling,
 * ends in an error response.
 */
package com.torneno.security.auth.saml;

import com.appian.logging.AppianLogger;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.opensaml.common.SAMLObject;
import org.opensaml.common.binding.SAMLMessageContext;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.springframework.http.HttpStatus;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * This single endpoint receives both SAML logout message kinds and dispatches on the inbound
 * message's element name.
 */
public class SamlLogoutServlet extends HttpServlet {
  /**
   * The servlet never reads this path itself; it is public for other code to use.
   */
  public static final String SAML_LOGOUT_CONSUMER_ENDPOINT = "/saml/LogoutConsumer";
  private static final AppianLogger LOG = AppianLogger.getLogger(SamlLogoutServlet.class);

  private static final long serialVersionUID = 1L;
  /**
   * These are transient and are filled in init() from the Spring context, so a deserialized
   * instance holds nulls until init runs again.
   */
  private transient IdentityProviderManager identityProviderManager;
  private transient SamlLogoutRequestHandler samlLogoutRequestHandler;
  private transient SamlLogoutResponseHandler samlLogoutResponseHandler;

  public SamlLogoutServlet() {
    super();
  }

  @VisibleForTesting
  public SamlLogoutServlet(IdentityProviderManager identityProviderManager, SamlLogoutRequestHandler samlLogoutRequestHandler, SamlLogoutResponseHandler samlLogoutResponseHandler) {
    super();
    this.identityProviderManager = identityProviderManager;
    this.samlLogoutRequestHandler = samlLogoutRequestHandler;
    this.samlLogoutResponseHandler = samlLogoutResponseHandler;
  }

  @Override
  public void init() {
    // getRequiredWebApplicationContext throws IllegalStateException when no root context is
    // registered, so init fails outright without Spring.
    WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
    identityProviderManager = context.getBean(IdentityProviderManager.class);
    samlLogoutRequestHandler = context.getBean(SamlLogoutRequestHandler.class);
    samlLogoutResponseHandler = context.getBean(SamlLogoutResponseHandler.class);
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // The try covers the handler calls too, so a handler exception also lands in the catch, even
    // though the log text mentions only context retrieval.
    try {
      SAMLMessageContext samlMessageContext = identityProviderManager.extractSamlMessageContext(request);
      QName messageType = getSamlMessageType(samlMessageContext);
      // QName equality checks both the namespace URI and the local name, so a LogoutRequest
      // element in some other namespace falls through to the error branch.
      if (LogoutRequest.DEFAULT_ELEMENT_NAME.equals(messageType)) {
        samlLogoutRequestHandler.handle(request, response, samlMessageContext);
      } else if (LogoutResponse.DEFAULT_ELEMENT_NAME.equals(messageType)) {
        samlLogoutResponseHandler.handle(request, response, samlMessageContext);
      } else {
        LOG.debug("Request did not contain a LogoutRequest or LogoutResponse");
        // For example, an AuthnRequest sent to this endpoint gets a 500 here.
        sendError(response);
      }
    } catch (Exception e) {
      LOG.error(e, "failed to retrieve SAML Message Context");
      sendError(response);
    }
  }

  private void sendError(HttpServletResponse response) throws IOException {
    // Every failure path sends 500, never a 4xx, even when the client sent the wrong message type.
    response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value());
  }

  /**
   * Throws NullPointerException when the context has no inbound message; service() catches it.
   */
  private QName getSamlMessageType(SAMLMessageContext samlMessageContext) {
    SAMLObject inboundSAMLMessage = samlMessageContext.getInboundSAMLMessage();
    return inboundSAMLMessage.getElementQName();
  }
}
