/*
 * Spring beans that encode outgoing SAML messages and decode incoming ones, for the HTTP-Redirect
 * and HTTP-POST bindings. The redirect encoder is built on the retriever bean, which reads the
 * SamlConfiguration, and the POST encoder renders its form through a Velocity engine set up here.
 * Both decoders parse XML through the context's ParserPool. The retriever and both encoders are
 * lazy, so they are built at first use, while the decoders are built with the context.
 */
package com.torneno.security.auth.saml;

import com.torneno.suite.cfg.SamlConfiguration;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.opensaml.common.binding.decoding.SAMLMessageDecoder;
import org.opensaml.common.binding.encoding.SAMLMessageEncoder;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.binding.encoding.HTTPPostEncoder;
import org.opensaml.xml.parse.ParserPool;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * The encoders and decoders of the two SAML bindings in use: HTTP-Redirect and HTTP-POST.
 */
@Configuration
public class SamlEncoderDecoderSpringConfig {

  /** OpenSAML's form that posts a message to the other party, in its jar. */
  private static final String POST_BINDING_TEMPLATE = "/templates/saml2-post-binding.vm";

  /**
   * Lazy, so the SamlConfiguration is only read when an encoder first needs this bean.
   */
  @Bean
  @Lazy
  public SignatureAlgorithmRetriever signatureAlgorithmRetriever(SamlConfiguration samlConfig) {
    return new SignatureAlgorithmRetriever(samlConfig);
  }

  /**
   * Takes the retriever bean rather than the configuration, so the encoder and any other user of
   * the retriever share one instance.
   */
  @Bean
  @Lazy
  public SAMLMessageEncoder redirectEncoder(SignatureAlgorithmRetriever signatureAlgorithmRetriever) {
    return new AppianHttpRedirectEncoder(signatureAlgorithmRetriever);
  }

  @Bean
  @Lazy
  public SAMLMessageEncoder postEncoder() {
    // Each POST encoder gets its own engine; init() must run after every property is set, because
    // Velocity reads its settings at init.
    VelocityEngine velocityEngine = new VelocityEngine();
    velocityEngine.setProperty(RuntimeConstants.ENCODING_DEFAULT, "UTF-8");
    velocityEngine.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
    // Velocity's own logging is discarded.
    velocityEngine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
    // Resources are looked up on the classpath, so the template path names a resource inside a jar
    // rather than a file on disk.
    velocityEngine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
    velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
    velocityEngine.init();
    return new HTTPPostEncoder(velocityEngine, POST_BINDING_TEMPLATE);
  }

  /**
   * Not lazy: both decoders are created at startup and need the ParserPool bean then.
   */
  @Bean
  public SAMLMessageDecoder redirectDecoder(ParserPool parserPool) {
    return new HTTPRedirectDeflateDecoder(parserPool);
  }

  @Bean
  public SAMLMessageDecoder postDecoder(ParserPool parserPool) {
    return new HTTPPostDecoder(parserPool);
  }
}
