/*
 * Writes audit records for files refused by validation and for files that went unscanned, each to
 * its own injected log4j logger. Both public methods check their arguments, build an event object
 * and log it at info level. Each event carries an MD5 hex digest of the file at the given path.
 * When that file cannot be read, the digest becomes the text UNKNOWN and the error goes to the
 * class logger, so an unreadable file never stops the audit entry.
 */
package com.torneno.security.file.validator;

import com.torneno.security.file.validator.logging.FileValidatorBlockedFileAuditLogEvent;
import com.torneno.security.file.validator.logging.FileValidatorUnscannedFileAuditLogEvent;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

/**
 * Store the File audit logs on file system
 */
public class FileValidationAuditService {

  private static final Logger LOGGER = Logger.getLogger(FileValidationAuditService.class);

  private final Logger blockedAuditLogger;
  private Logger unscannedAuditLogger;

  /**
   * Both loggers must be non-null, so a missing logger fails at construction rather than at the
   * first audit call.
   */
  public FileValidationAuditService(Logger blockedAuditLogger,
                                    Logger unscannedAuditLogger) {
    Preconditions.checkNotNull(blockedAuditLogger);
    Preconditions.checkNotNull(unscannedAuditLogger);
    this.unscannedAuditLogger = unscannedAuditLogger;
    this.blockedAuditLogger = blockedAuditLogger;
  }

  /**
   * Username, filename and details must be non-empty and path and reason non-null. Otherwise Guava
   * throws IllegalArgumentException or NullPointerException before anything is logged.
   */
  public void auditBlockedFile(
      String username,
      String filename,
      String path,
      FileValidatorBlockedFileAuditLogEvent.Reason reason,
      String details)
  {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(username));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(filename));
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(reason);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(details));

    blockedAuditLogger.info(new FileValidatorBlockedFileAuditLogEvent(
            username,
            filename,
            reason,
            details,
            getHash(path)));
  }

  /**
   * Uses the same checks as the blocked case, minus details.
   */
  public void auditUnscannedFile(
      String username,
      String filename,
      String path,
      FileValidatorUnscannedFileAuditLogEvent.ErrorType errorType)
  {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(username));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(filename));
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(errorType);

    unscannedAuditLogger.info(new FileValidatorUnscannedFileAuditLogEvent(
            username,
            filename,
            errorType,
            getHash(path)));
  }

  /**
   * Reads the whole file to hash it, so the cost grows with file size.
   */
  private String getHash(String path) {
    try {
      return Files.hash(Paths.get(path).toFile(), Hashing.md5()).toString();
    }  catch (IOException e) {
      LOGGER.error("Error generating audit log: " + e.getMessage(), e);
      return "UNKNOWN";
    }
  }
}
