/*
 * Declares license operations: applying a parsed License, reading past applied licenses as
 * LicenseDetails, and signing a license with a key file to get a string. Each name$UPDATES
 * constant pairs with the method of that name, and only applyLicense's is true.
 */
package com.torneno.security.licensing;

import com.torneno.services.ContextSensitiveService;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

public interface LicensingService extends ContextSensitiveService {

  public static final String SERVICE_NAME = "licensing-service";

  public static final boolean applyLicense$UPDATES = true;
  public static final boolean getLicenseHistory$UPDATES = false;
  public static final boolean signLicense$UPDATES = false;

  public void applyLicense(License license) throws PrivilegeException, InvalidLicenseException, DuplicateLicenseException;

  public LicenseDetails[] getLicenseHistory() throws PrivilegeException;

  public String signLicense(License license, String signingKeyFilename);

}
