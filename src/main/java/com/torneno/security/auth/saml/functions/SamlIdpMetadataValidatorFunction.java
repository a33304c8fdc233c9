/*
 * Checks an uploaded IdP metadata document and returns a localized error message, or the empty
 * string when the metadata passes or no id was given. eval loads the message strings for the
 * caller's locale into instance fields and downloads the document through the content service. It
 * then parses the metadata with ContentMetadataProvider. validateMetadata, validateEntity and
 * validateKeyDescriptor apply the checks in that order, and the first failure's message is
 * returned. The message fields and contentService are set per call in eval, so the helpers depend
 * on eval having run first, and evaluations on the same instance share those fields.
 */
package com.torneno.security.auth.saml.functions;

import com.appian.logging.AppianLogger;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.security.auth.saml.ContentMetadataProvider;
import com.torneno.security.auth.saml.SamlServiceResolver;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.util.BundleUtils;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.opensaml.Configuration;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.credential.UsageType;

/** Validates the content in the identity provider metadata file */
public class SamlIdpMetadataValidatorFunction extends Function {

  private static final AppianLogger LOG =
      AppianLogger.getLogger(SamlIdpMetadataValidatorFunction.class);
  /**
   * Public name of the function; the argument-count message repeats it.
   */
  public static final String FN_NAME = "validateidpmetadata_appian_internal";
  /**
   * These message fields are refilled from the resource bundle on every eval, for the evaluating
   * user's locale.
   */
  private String GENERIC_METADATA_FILE_ERROR;
  private String FILE_NOT_AVAILABLE_ERROR;
  private String NO_SUPPORTED_BINDING_ERROR;
  private String MULTIPLE_ENTITY_DESCRIPTORS_NOT_SUPPORTED_ERROR;
  private String ENTITY_DESCRIPTOR_NOT_FOUND_ERROR;
  private String SIGNING_KEYDESCRIPTOR_NOT_FOUND_ERROR;
  private String SAML2_SSODESCRIPTOR_NOT_FOUND_ERROR;
  private ContentService contentService;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // A null argument array or any count other than one fails fast with a precondition exception
    // instead of returning a message.
    Preconditions.checkNotNull(value, "Parameter value should not be null.");
    Preconditions.checkArgument(
        value.length == 1, "validateidpmetadata_appian_internal expercts 1 parameter (idpMetadataContentId)");
    populateResourceBundleStrings(context.getServiceContext().getLocale());
    Value idpMetadataContentIdValue = value[0];
    if (idpMetadataContentIdValue == null || idpMetadataContentIdValue.isNull()) {
      // A missing id returns the same empty string as a successful validation, so no id is
      // reported as no error.
      return Type.STRING.valueOf("");
    }
    // The id arrives as an Integer and is widened to the Long the content service takes.
    Long idpMetadataContentId = ((Integer) idpMetadataContentIdValue.getValue()).longValue();
    // Looked up from the caller's service context on each call, so the helpers run with that
    // context.
    contentService = ServiceLocator.getContentService(context.getServiceContext());
    Optional<Document> document = getReactivatedDocument(idpMetadataContentId);
    if (document.isPresent()) {
      return Type.STRING.valueOf(getMetadataValidationMessage(document.get()));
    }
    // Reached when the download threw, returned no documents, or returned a null first element.
    return Type.STRING.valueOf(FILE_NOT_AVAILABLE_ERROR);
  }

  private void populateResourceBundleStrings(Locale locale) {
    FILE_NOT_AVAILABLE_ERROR =
        BundleUtils.getText(
            SamlIdpMetadataValidatorFunction.class,
            locale,
            "error.idp_metadata.fileNotAvailable",
            null);
    GENERIC_METADATA_FILE_ERROR =
        BundleUtils.getText(
            SamlIdpMetadataValidatorFunction.class,
            locale,
            "error.idp_metadata.invalidFile",
            null);
    NO_SUPPORTED_BINDING_ERROR =
        BundleUtils.getText(
            SamlIdpMetadataValidatorFunction.class,
            locale,
            "error.idp_metadata.noSupportedSignOnServiceBinding",
            null);
    MULTIPLE_ENTITY_DESCRIPTORS_NOT_SUPPORTED_ERROR =
        BundleUtils.getText(
            SamlIdpMetadataValidatorFunction.class,
            locale,
            "error.idp_metadata.multipleEntityDescriptorsNotSupported",
            null);
    ENTITY_DESCRIPTOR_NOT_FOUND_ERROR =
        BundleUtils.getText(
            SamlIdpMetadataValidatorFunction.class,
            locale,
            "error.idp_metadata.entityDescriptorNotFound",
            null);
    SIGNING_KEYDESCRIPTOR_NOT_FOUND_ERROR =
        BundleUtils.getText(
            SamlIdpMetadataValidatorFunction.class,
            locale,
            "error.idp_metadata.signingKeyDescriptorNotFound",
            null);
    SAML2_SSODESCRIPTOR_NOT_FOUND_ERROR =
        BundleUtils.getText(
            SamlIdpMetadataValidatorFunction.class,
            locale,
            "error.idp_metadata.noSaml2SsoDescriptorFound",
            null);
  }

  /**
   * Reactivates the document and downloads its current version. An empty array or a null first
   * element gives an empty Optional, and an exception also deactivates the document before
   * returning empty. On success the document is left reactivated.
   */
  private Optional<Document> getReactivatedDocument(Long documentId) {
    try {
      contentService.reactivate(documentId);
      Document[] documents =
          contentService.download(documentId, ContentConstants.VERSION_CURRENT, false);
      if (ArrayUtils.isEmpty(documents)) {
        return Optional.empty();
      }
      return Optional.ofNullable(documents[0]);
    } catch (Exception e) {
      deactivateDocumentOnException(documentId);
      return Optional.empty();
    }
  }

  private void deactivateDocumentOnException(Long documentId) {
    try {
      // Errors here are only logged, so the caller still gets an empty Optional and reports the
      // file as unavailable.
      contentService.deactivate(documentId, false);
    } catch (Exception e) {
      LOG.error(e, e.getMessage());
    }
  }

  private String getMetadataValidationMessage(Document document) {
    try {
      // The provider locates the metadata by document UUID through the content service and parses
      // it with OpenSAML's shared parser pool.
      ContentMetadataProvider provider =
          new ContentMetadataProvider(contentService, Configuration.getParserPool(), document.getUuid());
      XMLObject metadata = provider.getMetadata();
      // The provider is released as soon as the parsed metadata is in hand; validation works on
      // the returned XMLObject alone.
      provider.destroy();
      return validateMetadata(metadata);
    } catch (Exception e) {
      LOG.error(e, "Could not validate IdP Metadata");
      // Any read or parse failure, or an exception thrown during validation, maps to the generic
      // invalid-file message.
      return GENERIC_METADATA_FILE_ERROR;
    }
  }

  private String validateMetadata(XMLObject metadata) {
    // A wrapper with exactly one EntityDescriptor is unwrapped; two entities give the
    // multiple-descriptors error and zero give the not-found error. Any other root element is
    // treated as a single EntityDescriptor.
    if (metadata instanceof EntitiesDescriptor) {
      List<EntityDescriptor> entityDescriptors = ((EntitiesDescriptor) metadata).getEntityDescriptors();
      if (entityDescriptors.size() > 1) {
        return MULTIPLE_ENTITY_DESCRIPTORS_NOT_SUPPORTED_ERROR;
      }
      if (entityDescriptors.size() == 0) {
        return ENTITY_DESCRIPTOR_NOT_FOUND_ERROR;
      }
      return validateEntity(entityDescriptors.get(0));
    }
    return validateEntity((EntityDescriptor) metadata);
  }

  private String validateEntity(EntityDescriptor entityDescriptor) {
    // Only an IdP role that declares SAML 2.0 protocol support counts.
    IDPSSODescriptor ssoDescriptor =
        entityDescriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
    if (Objects.isNull(ssoDescriptor)) {
      return SAML2_SSODESCRIPTOR_NOT_FOUND_ERROR;
    }
    // Passes when at least one SSO service uses a binding in ACCEPTABLE_BINDING_TYPES. The first
    // match leads straight to the key check, which does not depend on which service matched.
    for (SingleSignOnService service : ssoDescriptor.getSingleSignOnServices()) {
      if (SamlServiceResolver.ACCEPTABLE_BINDING_TYPES.contains(service.getBinding())) {
        return validateKeyDescriptor(ssoDescriptor);
      }
    }
    return NO_SUPPORTED_BINDING_ERROR;
  }

  private String validateKeyDescriptor(IDPSSODescriptor ssoDescriptor) {
    for (KeyDescriptor key : ssoDescriptor.getKeyDescriptors()) {
      // A key with unspecified use counts as usable for signing; for example, an IdP whose only
      // key has use ENCRYPTION fails this check.
      if (UsageType.UNSPECIFIED.equals(key.getUse()) || UsageType.SIGNING.equals(key.getUse())) {
        return "";
      }
    }
    return SIGNING_KEYDESCRIPTOR_NOT_FOUND_ERROR;
  }
}
