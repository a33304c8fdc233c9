/*
 * Builds SAML service provider metadata XML from the test SAML configuration bean, as a script
 * function that ignores its arguments and context. eval assembles an X.509 credential from the
 * configured certificate chain and SP public key and collects the non-empty requested attribute
 * names. It passes both, with the assertion and logout consumer URLs and the SP identity, to
 * EntityDescriptorBuilder. Any exception on that path is logged and turned into an empty string
 * result instead of propagating to the caller.
 */
package com.torneno.security.auth.saml.functions;

import com.appian.logging.AppianLogger;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.security.auth.saml.builder.EntityDescriptorBuilder;
import com.torneno.suite.cfg.SamlTestConfiguration;
import com.google.common.collect.Lists;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.opensaml.xml.security.x509.BasicX509Credential;

public class SamlSpMetadataProviderFunction extends Function {
  private static final AppianLogger LOG = AppianLogger.getLogger(SamlSpMetadataProviderFunction.class);

  public static final String FN_NAME = "generatespmetadata_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) {
    final SamlTestConfiguration samlTestConfiguration =
      ApplicationContextHolder.getBean(SamlTestConfiguration.class);
    BasicX509Credential x509Credential = new BasicX509Credential();

    try {
      List<X509Certificate> certificateChain = samlTestConfiguration.getCertificateChain();
      x509Credential.setEntityCertificateChain(certificateChain);
      // The first certificate of the chain becomes the entity certificate; an empty chain throws
      // here, is caught below, and yields an empty string.
      x509Credential.setEntityCertificate(certificateChain.get(0));
      x509Credential.setPublicKey(samlTestConfiguration.getSpPublicKey());

      List<String> requestedAttributes = getRequestedAttributes(samlTestConfiguration);
      String metadataXml = EntityDescriptorBuilder.builder(samlTestConfiguration.getAssertionConsumerUrl(), samlTestConfiguration.getLogoutConsumerUrl(),
          samlTestConfiguration.getSpIdentity(), x509Credential, requestedAttributes).buildAsXmlString();
      return Type.STRING.valueOf(metadataXml);
    } catch (Exception e) {
      LOG.error(e, "Failed to generate Service Provider metadata");
      // Callers get an empty string rather than an error, so a failure shows only in the log.
      return Type.STRING.valueOf("");
    }
  }

  /**
   * Keeps the email, first name, last name and getUsernameAttributeIfUseUsernameAttributeIsTrue
   * values in that order, dropping null or empty ones; e.g. with a blank last name and an empty
   * fourth value the result is just [email, firstname].
   */
  private List<String> getRequestedAttributes(final SamlTestConfiguration samlTestConfiguration) {
    List<String> configuredAttributes =
      Lists.newArrayList(
        samlTestConfiguration.getEmailAttribute(),
        samlTestConfiguration.getFirstnameAttribute(),
        samlTestConfiguration.getLastnameAttribute(),
        samlTestConfiguration.getUsernameAttributeIfUseUsernameAttributeIsTrue()
        );
    return configuredAttributes
      .stream()
      .filter(i -> StringUtils.isNotEmpty(i))
      .collect(Collectors.toList());
  }
}
