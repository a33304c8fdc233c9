/*
 * Adds to the license terms when the license was applied and by whom;
 * LicensingService.getLicenseHistory returns these records. Both fields start null and are set
 * only through their setters.
 */
package com.torneno.security.licensing;

import java.sql.Timestamp;

public class LicenseDetails extends License {

  private Timestamp timestampApplied;
  private String appliedBy;

  public LicenseDetails() {

  }

  public Timestamp getTimestampApplied() {
    return timestampApplied;
  }

  public void setTimestampApplied(Timestamp timestampApplied) {
    this.timestampApplied = timestampApplied;
  }

  public String getAppliedBy() {
    return appliedBy;
  }

  public void setAppliedBy(String appliedBy) {
    this.appliedBy = appliedBy;
  }

}
