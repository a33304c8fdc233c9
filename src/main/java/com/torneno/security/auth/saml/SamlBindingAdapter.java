package com.torneno.security.auth.saml;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.common.binding.SAMLMessageContext;
import org.opensaml.common.binding.decoding.SAMLMessageDecoder;
import org.opensaml.common.binding.encoding.SAMLMessageEncoder;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.security.credential.Credential;

/**
 * Class responsible for adapting servlet HttpServletRequest/Response
 * classes into OpenSAML's {@link SAMLMessageContext} format.
 */
public class SamlBindingAdapter {

  private MessageDecoderResolver messageDecoderResolver;

  public SamlBindingAdapter(MessageDecoderResolver messageDecoderResolver) {
    this.messageDecoderResolver = messageDecoderResolver;
  }

  /**
   * @param encoder the encoder used to send the message
   * @param samlMessage the actual message body to be sent
   * @param endpoint the endpoint this message should be sent to
   * @param signingCredential the credential we should use to sign this message
   * @param response the HTTPServletResponse that is currently in context
   * @param serviceProviderEntityId the issuer of the outbound message
   * @throws MessageEncodingException
   */
  public void sendSamlMessage(
      SAMLMessageEncoder encoder,
      SignableSAMLObject samlMessage,
      Endpoint endpoint,
      Credential signingCredential,
      HttpServletResponse response,
      String serviceProviderEntityId)
      throws MessageEncodingException {
    // The adapter wraps the servlet response, which the encoder writes the outbound message to.
    HttpServletResponseAdapter outTransport = new HttpServletResponseAdapter(response, false);
    // Every field the encoder reads is set on the context before encode runs, including the
    // signing credential and the issuer.
    BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
    messageContext.setOutboundMessageTransport(outTransport);
    messageContext.setPeerEntityEndpoint(endpoint);
    messageContext.setOutboundSAMLMessageSigningCredential(signingCredential);
    messageContext.setOutboundSAMLMessage(samlMessage);
    messageContext.setOutboundMessageIssuer(serviceProviderEntityId);
    // Encoding writes the message to the servlet response.
    encoder.encode(messageContext);
  }

  /**
   * @param request the HTTPServletRequest that is currently in context
   * @return {@link SAMLMessageContext} containing the decoded SAML Message
   */
  public SAMLMessageContext retrieveSamlMessage(HttpServletRequest request)
      throws org.opensaml.xml.security.SecurityException, MessageDecodingException {
    // The decoder is chosen from the incoming transport, so the request's binding decides how the
    // message is parsed.
    HttpServletRequestAdapter inTransport = new HttpServletRequestAdapter(request);
    SAMLMessageContext messageContext = new BasicSAMLMessageContext();
    messageContext.setInboundMessageTransport(inTransport);
    SAMLMessageDecoder decoder = messageDecoderResolver.resolve(inTransport);
    // Decoding fills the context in place; decoding and security failures propagate to the caller.
    decoder.decode(messageContext);
    return messageContext;
  }
}
