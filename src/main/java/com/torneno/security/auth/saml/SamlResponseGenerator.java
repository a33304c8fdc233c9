/*
 * Builds LogoutResponse replies to an identity provider's LogoutRequest; the two public methods
 * differ only in the status URI, success or request denied. Each response gets version 2.0, an
 * issuer from IssuerGenerator, the caller's InResponseTo and destination, the current issue
 * instant and a fresh ID. The ID is an underscore followed by a random UUID.
 */
package com.torneno.security.auth.saml;

import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.impl.LogoutResponseBuilder;
import org.opensaml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml2.core.impl.StatusCodeBuilder;

public class SamlResponseGenerator {
  private final IssuerGenerator issuerGenerator;

  public SamlResponseGenerator(IssuerGenerator issuerGenerator) {
    this.issuerGenerator = issuerGenerator;
  }

  public LogoutResponse buildSuccessfulLogoutResponse(String inResponseTo, String destination) {
    String successUri = StatusCode.SUCCESS_URI;
    return buildLogoutResponse(inResponseTo, destination, successUri);
  }

  public LogoutResponse buildUnsuccessfulLogoutResponse(String inResponseTo, String destination) {
    String requestDeniedUri = StatusCode.REQUEST_DENIED_URI;
    return buildLogoutResponse(inResponseTo, destination, requestDeniedUri);
  }

  private LogoutResponse buildLogoutResponse(String inResponseTo, String destination, String statusUri) {
    LogoutResponse response = new LogoutResponseBuilder().buildObject();
    response.setVersion(SAMLVersion.VERSION_20);
    response.setIssuer(issuerGenerator.buildIssuer());
    // InResponseTo carries the ID of the request being answered, which lets the IdP match this
    // reply to its LogoutRequest.
    response.setInResponseTo(inResponseTo);
    response.setDestination(destination);
    response.setStatus(buildStatus(statusUri));
    response.setIssueInstant(DateTime.now());
    response.setID("_" + UUID.randomUUID().toString());
    return response;
  }


  /**
   * The Status holds a single top-level StatusCode, with no status message and no nested code.
   */
  private Status buildStatus(String statusCode) {
    Status status = new StatusBuilder().buildObject();
    StatusCode statusCodeObject = new StatusCodeBuilder().buildObject();
    statusCodeObject.setValue(statusCode);
    status.setStatusCode(statusCodeObject);
    return status;
  }
}
