package com.torneno.security.ssl;

import com.torneno.cache.Cache;
import com.torneno.common.crypto.CryptographerProvider;
import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.security.Principal;
import java.security.PrivateKey;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

/**
 * Client-certificate view of the certificate service. It adds alias lookup for TLS client
 * authentication and a cache flag that records whether the cached client certificates are current.
 */
public class ClientCertificateServiceImpl extends CertificateServiceImpl implements ClientCertificateService {

  private static final Logger LOG = Logger.getLogger(ClientCertificateServiceImpl.class);
  protected static final String CLIENT_CERT_CACHE_KEY = "CLIENT_CERT_CACHE_VALID";

  @Inject
  public ClientCertificateServiceImpl(CertificateDataDao certificateDataDao,
      CryptographerProvider systemCryptographerProvider, AdminConsoleAuditLogger adminConsoleAuditLogger, Cache certificateCache, PEMProcessor pemProcessor) {
    super(certificateDataDao, systemCryptographerProvider, adminConsoleAuditLogger, certificateCache, pemProcessor);
  }

  @Override
  /**
   * Will return private key using the serialized key data in a certificate reference by an alias.
   *
   * @param alias
   * @return the decrypted private key, or null if no client certificate has the alias.
   */
  @Transactional
  public PrivateKey getPrivateKey(String alias) {

    CertificateData certificateData = getByAlias(alias);

    // Aliases of any other certificate type give null, the same as unknown aliases, so a caller
    // can fall back to another key source.
    if (certificateData != null && CertificateData.CertificateType.CLIENT.equals(certificateData.getCertType())) {
      return deserializeAndDecrypt(certificateData.getSerializedKey());
    }
    else {
      LOG.debug(String.format("Alias does not exist [%s]", alias));
      return null;
    }
  }

  /**
   * Get list of certificate aliases for a particular keyTypes and issuers
   * @param encryptionKeyTypes
   * @param certificateIssuers
   * @return Array of certificate aliases
   */
  @Override
  @Transactional
  public String[] getAliases(String[] encryptionKeyTypes, Principal[] certificateIssuers) {
    Set<String> aliases = Sets.newHashSet();
    // Issuer names become the issuer filter, and duplicates collapse in the set. Null or empty
    // issuers (the server accepts any) give an empty filter, which matches every issuer.
    for (Principal issuers : certificateIssuers == null ? new Principal[0] : certificateIssuers) {
      String alias = issuers.getName();
      aliases.add(alias);
    }

    Collection<String> certs = certificateDataDao.getAliasesByKeyTypesAndIssuers(Sets.newHashSet(encryptionKeyTypes), aliases);
    return certs.toArray(new String[0]);
  }

  @Override
  public boolean isClientCertCacheValid() {
    // A missing entry or a non-Boolean value reads as not valid, so an evicted or never-set flag
    // counts as invalid.
    return Boolean.TRUE.equals(certificateCache.get(CLIENT_CERT_CACHE_KEY));
  }

  @Override
  public void setClientCertCacheToValid() {
    certificateCache.put(CLIENT_CERT_CACHE_KEY, Boolean.TRUE);
  }

  @Override
  protected List<String> getCacheKeysToRemove() {
    // Once this key is removed, isClientCertCacheValid returns false until
    // setClientCertCacheToValid runs again.
    return Lists.newArrayList(CLIENT_CERT_CACHE_KEY);
  }

}
