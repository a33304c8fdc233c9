package com.torneno.security.auth.saml;

import com.google.common.collect.ImmutableMap;

import org.opensaml.common.binding.decoding.SAMLMessageDecoder;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.ws.transport.http.HTTPInTransport;

/**
 * Picks the decoder of an inbound SAML message by its binding: a POST carries it in a form field
 * (HTTP-POST binding), any other method in the query string (HTTP-Redirect binding).
 */
public class MessageDecoderResolver {
  private final ImmutableMap<String, SAMLMessageDecoder> messageDecoderMap;

  public MessageDecoderResolver(ImmutableMap<String, SAMLMessageDecoder> messageDecoderMap) {
    this.messageDecoderMap = messageDecoderMap;
  }

  public SAMLMessageDecoder resolve(HTTPInTransport inTransport) {
    String binding = "POST".equalsIgnoreCase(inTransport.getHTTPMethod())
        ? SAMLConstants.SAML2_POST_BINDING_URI
        : SAMLConstants.SAML2_REDIRECT_BINDING_URI;
    return messageDecoderMap.get(binding);
  }
}
