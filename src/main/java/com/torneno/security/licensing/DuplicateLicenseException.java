/*
 * Exception raised with the LICENSING_DUPLICATE_LICENSE error code; LicensingService.applyLicense
 * declares it.
 */
package com.torneno.security.licensing;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class DuplicateLicenseException extends AppianException {

  public DuplicateLicenseException() {
    super(ErrorCode.LICENSING_DUPLICATE_LICENSE);
  }

}
