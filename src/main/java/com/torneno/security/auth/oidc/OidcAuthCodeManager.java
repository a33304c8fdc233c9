package com.torneno.security.auth.oidc;

import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.util.MultiValueMap;

/**
 * Can process oidc callback, filling out an OidcAuthToken
 * Also, allows checking whether request parameters can be handled
 */
public interface OidcAuthCodeManager {
    /**
     * @param request must be guaranteed to contain a valid Authentication Response
     * @return an OidcAuthToken
     */
    OidcAuthToken process(
        HttpServletRequest request,
        HttpServletResponse response,
        Supplier<AuthenticationDetailsSource<HttpServletRequest, ?>> authenticationDetailsSourceSupplier
    );

    /**
     * Converts a servlet parameter map, where each name holds a String array, into the
     * MultiValueMap that isAuthorizationResponse takes.
     */
    MultiValueMap<String, String> toMultiMap(Map<String, String[]> map);

    /**
     * Check if the passed in parameters are an authorization response
     * This is done by checking for the presence/absence of authorization response params
     *
     * @param parameters request parameters to check
     */
    boolean isAuthorizationResponse(MultiValueMap<String, String> parameters);
}
