/*
 * Contract for checking an uploaded file, with extension blocking and virus scanning each
 * switchable.
 */
package com.torneno.security.file.validator;

import java.io.File;

public interface FileValidator {

  void validate(String username, String filename, File file, boolean isExtensionBlockingEnabled,
      boolean isVirusScanningEnabled);
}
