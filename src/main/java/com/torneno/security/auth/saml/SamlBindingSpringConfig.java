/*
 * Wires the SAML binding beans. It builds maps of encoders and decoders keyed by the SAML 2.0
 * Redirect and POST binding URIs, resolvers that look up entries in those maps, and the
 * SamlBindingAdapter built on the decoder resolver. The encoder and decoder beans themselves come
 * from the imported configurations. Every bean except messageDecoderMap is @Lazy and is created
 * only on first use.
 */
package com.torneno.security.auth.saml;

import com.torneno.suite.cfg.SamlConfiguration;
import com.google.common.collect.ImmutableMap;

import org.opensaml.common.binding.decoding.SAMLMessageDecoder;
import org.opensaml.common.binding.encoding.SAMLMessageEncoder;
import org.opensaml.common.xml.SAMLConstants;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

@Configuration
@Import({ SamlEncoderDecoderSpringConfig.class, SamlSharedSpringConfig.class })
public class SamlBindingSpringConfig {

  @Bean
  @Lazy
  public ImmutableMap<String, SAMLMessageEncoder> messageEncoderMap(SAMLMessageEncoder redirectEncoder, SAMLMessageEncoder postEncoder) {
    // ImmutableMap's builder throws on duplicate keys, so each binding URI maps to exactly one
    // encoder.
    return ImmutableMap.<String, SAMLMessageEncoder>builder()
        .put(SAMLConstants.SAML2_REDIRECT_BINDING_URI, redirectEncoder)
        .put(SAMLConstants.SAML2_POST_BINDING_URI, postEncoder)
        .build();

  }

  @Bean
  @Lazy
  public MessageEncoderResolver messageEncoderResolver(SamlConfiguration samlConfig, ImmutableMap<String, SAMLMessageEncoder> messageEncoderMap) {
    // The encoder resolver also receives the SAML configuration, unlike the decoder resolver.
    return new MessageEncoderResolver(samlConfig, messageEncoderMap);
  }

  // Not marked @Lazy, so this map is built at context startup even if no decoder is ever needed.
  @Bean
  public ImmutableMap<String, SAMLMessageDecoder> messageDecoderMap(SAMLMessageDecoder redirectDecoder, SAMLMessageDecoder postDecoder) {
    return ImmutableMap.<String, SAMLMessageDecoder>builder()
        .put(SAMLConstants.SAML2_REDIRECT_BINDING_URI, redirectDecoder)
        .put(SAMLConstants.SAML2_POST_BINDING_URI, postDecoder)
        .build();
  }

  @Bean
  @Lazy
  public MessageDecoderResolver messageDecoderResolver(ImmutableMap<String, SAMLMessageDecoder> messageDecoderMap) {
    return new MessageDecoderResolver(messageDecoderMap);
  }

  @Bean
  @Lazy
  public SamlBindingAdapter samlBindingAdapter(MessageDecoderResolver messageDecoderResolver) {
    return new SamlBindingAdapter(messageDecoderResolver);
  }
}
