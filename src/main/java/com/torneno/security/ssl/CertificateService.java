/*
 * Declares how certificate records are stored, imported from PEM files and looked up, and how
 * their serialized private keys and X.509 chains are decoded. The alias lookups return the key or
 * chain of one stored record; getCertificateChain also takes the certificate type the record must
 * have.
 */
package com.torneno.security.ssl;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

public interface CertificateService {
    List<CertificateData> getAllCertificatesByType(CertificateData.CertificateType certType);

    CertificateData getById(Long id);

    CertificateData saveCertificateData(CertificateData data);
    
    void delete(Set<Long> ids);

    List<X509Certificate> deserializeCertificateChain(List<byte[]> certChain);

    PrivateKey deserializeAndDecrypt(byte[] key);

    CertificateData importPemFile(File pemData, String password, CertificateData.CertificateType certType);

    PrivateKey getPrivateKey(String alias);

    X509Certificate[] getCertificateChain(String alias, CertificateData.CertificateType certType);
}
