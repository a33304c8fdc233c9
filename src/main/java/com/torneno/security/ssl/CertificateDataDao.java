package com.torneno.security.ssl;

import com.torneno.common.persistence.GenericDao;

import java.util.List;
import java.util.Set;

public interface CertificateDataDao extends GenericDao<CertificateData, Long> {
  CertificateData getByAlias(String alias);

  /**
   * Returns the aliases whose key type is in keyTypes and whose issuer is in issuers (the client
   * certificates of any issuer when issuers is empty).
   */
  Set<String> getAliasesByKeyTypesAndIssuers(Set<String> keyTypes, Set<String> issuers);

  List<String> getAllAliases();

  List<CertificateData> getAllByType(CertificateData.CertificateType certType);
}
