/*
 * Exception raised with the LICENSING_INVALID_LICENSE error code; LicensingService.applyLicense
 * declares it.
 */
package com.torneno.security.licensing;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class InvalidLicenseException extends AppianException {

  public InvalidLicenseException() {
    super(ErrorCode.LICENSING_INVALID_LICENSE);
  }

}
