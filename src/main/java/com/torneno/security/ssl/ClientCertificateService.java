/*
 * Adds alias selection by key types and issuers, plus a validity flag for cached client
 * certificates that ClientCertificateProtocolSocketFactory checks and resets.
 */
package com.torneno.security.ssl;

import java.security.Principal;

public interface ClientCertificateService extends CertificateService{

  public String [] getAliases(String keyTypes[], Principal [] issuers);

  public boolean isClientCertCacheValid();
  
  public void setClientCertCacheToValid();
  
}
