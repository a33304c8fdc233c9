package com.torneno.security.file.validator.antivirus;

/**
 * ScanRequestFactory is built with this.
 */
public interface AntivirusConfiguration {
  /**
   * Scan server timeout
   */
  int getTimeout();
}
