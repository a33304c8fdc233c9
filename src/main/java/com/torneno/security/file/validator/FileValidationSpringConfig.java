/*
 * Wires file validation: the extension store and MIME checker feed FileExtensionService, and that
 * service, the antivirus client from the imported AntiVirusClientSpringConfig and the audit
 * service feed FileValidationService. The property source goes through
 * AntivirusConfigurationImpl.Source, which builds the environment entries from the conf.antivirus
 * namespace rather than from the named resource. The feature toggle client comes from the imported
 * FeatureToggleSpringConfig, and this class adds the zip content toggle as a definition bean.
 */
package com.torneno.security.file.validator;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.FeatureToggleSpringConfig;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.security.file.validator.antivirus.AntiVirusClientSpringConfig;
import com.torneno.security.file.validator.antivirus.AntiVirusScanClient;
import com.torneno.security.file.validator.antivirus.AntivirusConfiguration;
import com.torneno.security.file.validator.antivirus.AntivirusConfigurationImpl;
import com.torneno.security.file.validator.extension.FileExtensionService;
import com.torneno.security.file.validator.extension.FileExtensionStore;
import com.torneno.security.file.validator.extension.FileExtensionStoreImpl;
import com.torneno.security.file.validator.extension.MimeTypeChecker;

import org.apache.log4j.Logger;
import org.apache.tika.Tika;
import org.apache.tika.mime.MimeTypes;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

/**
 * File validation: extension policy, MIME check, archive entries and the antivirus scan. The
 * settings of {@code conf.antivirus} feed the {@code @Value} fields of AntiVirusClientSpringConfig.
 */
@Configuration
@Import({AntiVirusClientSpringConfig.class, FeatureToggleSpringConfig.class})
@PropertySource(value = "classpath:conf/antivirus.properties", factory = AntivirusConfigurationImpl.Source.class)
public class FileValidationSpringConfig {

  /** The audit loggers; the log configuration gives each its CSV layout and file. */
  public static final String BLOCKED_AUDIT_LOGGER = "com.torneno.security.file.validator.audit.blocked";
  public static final String UNSCANNED_AUDIT_LOGGER = "com.torneno.security.file.validator.audit.unscanned";

  public static final String ZIP_CONTENT_CHECK_TOGGLE = "ae.scalable-resilient-services.upload-zip-content-check-enabled";

  // A separate instance from the one Source creates to fill the environment; both read the same
  // conf.antivirus settings.
  @Bean
  public AntivirusConfiguration antivirusConfiguration() {
    return new AntivirusConfigurationImpl();
  }

  @Bean
  public FileExtensionStore fileExtensionStore() {
    return new FileExtensionStoreImpl();
  }

  @Bean
  public MimeTypeChecker mimeTypeChecker() {
    // Built with a fresh Tika and Tika's default MIME type registry.
    return new MimeTypeChecker(new Tika(), MimeTypes.getDefaultMimeTypes());
  }

  // Parameters are resolved by type: the store and checker from this class, the toggle client from
  // the imported FeatureToggleSpringConfig.
  @Bean
  public FileExtensionService fileExtensionService(FileExtensionStore fileExtensionStore,
                                                   MimeTypeChecker mimeTypeChecker,
                                                   FeatureToggleClient featureToggleClient) {
    return new FileExtensionService(fileExtensionStore, mimeTypeChecker, featureToggleClient);
  }

  @Bean
  public FileValidationAuditService fileValidationAuditService() {
    return new FileValidationAuditService(Logger.getLogger(BLOCKED_AUDIT_LOGGER),
        Logger.getLogger(UNSCANNED_AUDIT_LOGGER));
  }

  @Bean
  public FileValidationService fileValidationService(AntiVirusScanClient antiVirusScanClient,
                                                     FileValidationAuditService fileValidationAuditService,
                                                     FileExtensionService fileExtensionService) {
    // The antivirus client is the one bean here not defined in this class; it comes from
    // AntiVirusClientSpringConfig.
    return new FileValidationService(antiVirusScanClient, fileValidationAuditService, fileExtensionService);
  }

  /** On by default: the setting archive.check.enabled of conf.filevalidation then decides. */
  @Bean
  public FeatureToggleDefinition uploadZipContentCheckToggle() {
    return new FeatureToggleDefinition(ZIP_CONTENT_CHECK_TOGGLE, true);
  }
}
