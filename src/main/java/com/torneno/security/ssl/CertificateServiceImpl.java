/*
 * Stores certificate records through CertificateDataDao and turns their stored byte fields back
 * into Java security objects. saveCertificateData writes records, either directly or after
 * importPemFile has PEMProcessor build one from a PEM file, and delete removes them. Both clear
 * the cache keys that getCacheKeysToRemove names, and imports and deletes are written to the admin
 * console audit log. deserializeAndDecrypt decrypts a stored key with the system cryptographer
 * before decoding it, while chain entries are only decoded. getPrivateKey also marks its alias in
 * the certificate cache.
 */
package com.torneno.security.ssl;

import com.torneno.cache.Cache;
import com.torneno.common.crypto.CryptographerProvider;
import com.torneno.sharepoint.webpart.Base64;
import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

public class CertificateServiceImpl implements CertificateService {

  private static final String AUDIT_NAMESPACE = "conf.clientCertificates";
  private static final String AUDIT_PROPERTY_KEY = "subject.distinguishedName";
  /**
   * Audit entries log the common name under this namespace and property. An upload logs this
   * placeholder as the old value and the name as the new one. A delete logs the name as the old
   * value and the deleted placeholder as the new one.
   */
  private static final String AUDIT_UPLOAD_PREVIOUS_VALUE = "<uploaded>";
  private static final Object AUDIT_DELETE_NEW_VALUE = "<deleted>";
  protected final CryptographerProvider systemCryptographerProvider;
  protected final CertificateDataDao certificateDataDao;
  protected final AdminConsoleAuditLogger adminConsoleAuditLogger;
  protected final Cache certificateCache;
  private final PEMProcessor pemProcessor;
  private static final Logger LOG = Logger.getLogger(CertificateServiceImpl.class);

  @Inject
  public CertificateServiceImpl(CertificateDataDao certificateDataDao, CryptographerProvider systemCryptographerProvider, AdminConsoleAuditLogger adminConsoleAuditLogger, Cache certificateCache,
      PEMProcessor pemProcessor) {
    // Only the DAO and the cryptographer provider are checked for null; the other collaborators
    // are stored as given.
    Preconditions.checkNotNull(certificateDataDao);
    Preconditions.checkNotNull(systemCryptographerProvider);
    this.systemCryptographerProvider = systemCryptographerProvider;
    this.certificateDataDao = certificateDataDao;
    this.adminConsoleAuditLogger = adminConsoleAuditLogger;
    this.certificateCache = certificateCache;
    this.pemProcessor = pemProcessor;
  }

  @Override
  @Transactional
  public List<CertificateData> getAllCertificatesByType(CertificateData.CertificateType certType) {
    List<CertificateData> certList = certificateDataDao.getAllByType(certType);
    // Returns an empty list in place of null, so callers can iterate without checking.
    if (certList == null) {
      LOG.debug("No certificates present in datastore");
      certList = Lists.newArrayList();
    }
    return certList;
  }

  @Override
  @Transactional
  public CertificateData getById(Long id) {
    return certificateDataDao.get(id);
  }

  @Override
  @Transactional
  public CertificateData saveCertificateData(CertificateData data) {
    CertificateData value = certificateDataDao.createOrUpdate(data);

    // The cache is cleared after the write, and only if createOrUpdate returns without throwing.
    removeCacheKeysUponModification(getCacheKeysToRemove());

    return value;
  }

  @Override
  @Transactional
  public void delete(Set<Long> ids) {
    // remove keys from the cache regardless of which aliases are being deleted
    removeCacheKeysUponModification(getCacheKeysToRemove());
    for (Long id : ids) {
      // Each record is loaded so its common name can be audited, and then all ids are deleted in
      // one DAO call.
      CertificateData certToDelete = certificateDataDao.get(id);
      adminConsoleAuditLogger.forProperty(AUDIT_NAMESPACE, AUDIT_PROPERTY_KEY).log(certToDelete.getCommonName(), AUDIT_DELETE_NEW_VALUE);
    }
    certificateDataDao.delete(ids);
  }

  @Override
  @Transactional
  public CertificateData importPemFile(File pemData, String password, CertificateData.CertificateType certType) {
    // A null or empty password both become an absent Optional, so PEMProcessor sees a single form
    // for no password.
    Optional<String> opPassword = Optional.fromNullable(Strings.emptyToNull(password));
    CertificateData data = pemProcessor.buildCertificateData(pemData, opPassword, certType);
    CertificateData saved = saveCertificateData(data);
    // The audit uses the common name from the built data, while the caller gets the instance the
    // DAO returned.
    adminConsoleAuditLogger.forProperty(AUDIT_NAMESPACE, AUDIT_PROPERTY_KEY).log(AUDIT_UPLOAD_PREVIOUS_VALUE, data.getCommonName());
    return saved;
  }

  @Override
  @Transactional
  public PrivateKey getPrivateKey(String alias) {
    CertificateData data = getByAlias(alias);
    if (data == null) {
      LOG.debug(String.format("Alias does not exist [%s]", alias));
      return null;
    }
    // The alias is marked in the cache only when a record exists, and before decryption, so a
    // decryption failure still leaves the mark.
    certificateCache.put(alias, true);
    return deserializeAndDecrypt(data.getSerializedKey());
  }

  @Override
  public PrivateKey deserializeAndDecrypt(byte[] key) throws IllegalStateException {
    String encryptedSerializedKey = new String(key, Charsets.UTF_8);
    try {
      // The stored bytes are read as UTF-8 text and decrypted, and the result is passed to
      // Base64.decodeToObject and cast. Any failure, including a failed cast, is wrapped in
      // IllegalStateException.
      String decryptedSerializedKey = systemCryptographerProvider.get().decrypt(encryptedSerializedKey);
      return (PrivateKey) Base64.decodeToObject(decryptedSerializedKey, Charsets.UTF_8.name());
    } catch (Exception e) {
      throw new IllegalStateException("Could not decrypt using " + systemCryptographerProvider, e);
    }
  }

  @Override
  public List<X509Certificate> deserializeCertificateChain(List<byte[]> certChain) {
    List<X509Certificate> certificates = Lists.newArrayList();
    for (byte[] cert : certChain) {
      // Each entry is UTF-8 text passed to Base64.decodeToObject and cast, with no decryption. A
      // failed cast here propagates unwrapped.
      certificates.add((X509Certificate) Base64.decodeToObject(new String(cert, Charsets.UTF_8), Charsets.UTF_8.name()));
    }
    return certificates;
  }

  protected CertificateData getByAlias(String alias) {
    return certificateDataDao.getByAlias(alias);
  }

  @Override
  @Transactional
  public X509Certificate[] getCertificateChain(String alias, CertificateData.CertificateType certType) {
    X509Certificate[] emptyCertList = new X509Certificate[0];
    CertificateData certData = getByAlias(alias);
    // A record of a different certificate type is treated like a missing alias and gets the same
    // empty array.
    if (certData == null || !certData.getCertType().equals(certType)) {
      LOG.debug(String.format("Alias does not exist [%s]", alias));
      return emptyCertList;
    }
    List<X509Certificate> certificates = deserializeCertificateChain(certData.getSerializedCertificateChain());
    // Passing the zero-length array lets toArray allocate an X509Certificate array of the right
    // size.
    return certificates.toArray(emptyCertList);
  }

  private void removeCacheKeysUponModification(List<String> cacheKeysToRemove) {
    for (String key : cacheKeysToRemove) {
      LOG.debug("Removing certificate cache key: " + key);
      certificateCache.remove(key);
    }
  }

  /**
   * Override this to specify what needs to be removed from the cache on any action that modifies certificates (e.g. save,
   * delete, etc.)
   */
  protected List<String> getCacheKeysToRemove() {
    // Returns an empty list here, so saves and deletes clear no cache entries unless a subclass
    // overrides this.
    return Lists.newArrayList();
  }
}
