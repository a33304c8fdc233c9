package com.torneno.security.auth.saml;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets a logout message as a request attribute and forwards a request to the
 * SAML logout jsp page.
 */
public class AppianLogoutRedirecter {
    /**
     * Message keys passed to redirectToLogoutPage and exposed to the jsp as logoutMessage.
     */
    public static final String SUCCESS_MESSAGE_KEY = "Success";
    public static final String FAILURE_MESSAGE_KEY = "Failure";

    // The following fields must be kept in sync with the jsp
    static final String PORTAL_SAML_LOGOUT_JSP = "/portal/logout.jsp";
    static final String LOGOUT_MESSAGE_REQUEST_ATTRIBUTE_KEY = "logoutMessage";
    static final String AE_BASE_PATH_REQUEST_ATTRIBUTE_KEY = "aeBasePath";

    private final String baseUri;

    /**
     * baseUri is handed to the jsp as aeBasePath.
     */
    public AppianLogoutRedirecter(String baseUri) {
        this.baseUri = baseUri;
    }

    public void redirectToLogoutPage(HttpServletRequest request, HttpServletResponse response, String messageKey)
            throws ServletException, IOException {
        request.setAttribute(LOGOUT_MESSAGE_REQUEST_ATTRIBUTE_KEY, messageKey);
        request.setAttribute(AE_BASE_PATH_REQUEST_ATTRIBUTE_KEY, baseUri);
        // A server-side forward keeps the same request, so the attributes set above reach the jsp.
        // A redirect would lose them.
        request.getRequestDispatcher(PORTAL_SAML_LOGOUT_JSP).forward(request, response);
    }
}
