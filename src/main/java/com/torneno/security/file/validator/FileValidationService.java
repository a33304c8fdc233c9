/*
 * Checks an uploaded file in two stages, extension and then antivirus, and turns each outcome into
 * Prometheus counts and audit records. validate first derives a normalized extension from the
 * client filename through decodeFilename and getTrueExtension. When blocking is on, it passes that
 * extension to the extension service. When scanning is on and the file is within the size limit,
 * it then hands the file to the scan client. Each failure type is mapped to a blocked or unscanned
 * audit entry and rethrown, unexpected ones wrapped in FileValidationException, and every attempt
 * that reaches the try is counted.
 */
package com.torneno.security.file.validator;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;
import com.torneno.security.file.validator.antivirus.AntiVirusScanClient;
import com.torneno.security.file.validator.antivirus.exceptions.AntiVirusHostUnreachableException;
import com.torneno.security.file.validator.antivirus.exceptions.AntiVirusScanTimeoutException;
import com.torneno.security.file.validator.antivirus.exceptions.VirusFoundException;
import com.torneno.security.file.validator.exceptions.FileValidationException;
import com.torneno.security.file.validator.extension.FileExtensionService;
import com.torneno.security.file.validator.extension.exceptions.BlockedExtensionException;
import com.torneno.security.file.validator.extension.exceptions.MimeTypeMismatchException;
import com.torneno.security.file.validator.logging.FileValidatorBlockedFileAuditLogEvent;
import com.torneno.security.file.validator.logging.FileValidatorUnscannedFileAuditLogEvent;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import io.prometheus.client.Counter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * validates the file extension and performs an AntiVirus scan.
 */
public class FileValidationService implements FileValidator {

  private final static org.slf4j.Logger LOGGER = LoggerFactory.getLogger(FileValidationService.class);

  // files larger than this are not sent to the antivirus scanner
  private static final long ANTIVIRUS_SCAN_MAX_FILE_SIZE_IN_BYTES = 26214400L;

  /**
   * Incremented only when the scanner reports a virus, labelled with the derived extension and the
   * signature carried by VirusFoundException.
   */
  static final Counter virusFound = Counter.build()
          .name("appian_antivirus_virus_total")
          .help("The number of viruses found" + OldMetricsHandlerUtil.provideRenameSuffix("appian_antivirus_virus_total"))
          .labelNames("extension", "signature")
          .register();

  /**
   * Counts both blocked extensions and MIME type mismatches, so this metric does not tell the two
   * apart.
   */
  static final Counter blockedExtensions = Counter.build()
          .name("appian_file_validation_blocked_extensions_total")
          .help("The number of blocked extensions" + OldMetricsHandlerUtil.provideRenameSuffix("appian_file_validation_blocked_extensions_total"))
          .labelNames("extension")
          .register();

  /**
   * Incremented in validate's finally block, so it counts passing and failing files alike.
   */
  static final Counter totalFiles = Counter.build()
          .name("appian_file_validation_files_total")
          .help("The total number of files" + OldMetricsHandlerUtil.provideRenameSuffix("appian_file_validation_files_total"))
          .labelNames("extension")
          .register();

  public static final Pattern ILLEGAL_CHARS_REGEX = Pattern.compile("[<>:\"/\\\\|?*]"); // any of < > : " / \ | ? *
  /**
   * Matches a trailing run of whitespace or characters from 0x00 to 0x20, used to trim an
   * extension such as pdf followed by spaces down to pdf.
   */
  public static final Pattern RTRIM_REGEX = Pattern.compile("[\\s\\x00-\\x20]+$");
  /**
   * Replaces a stray percent sign so that URL decoding turns it back into a literal percent.
   */
  public static final String URLENCODED_PERCENT_SIGN = "%25";
  public static final Pattern TRAILING_PERCENT = Pattern.compile("%$");
  public static final Pattern NEXT_TO_LAST_PERCENT = Pattern.compile("%.$");
  public static final Pattern PERCENT_AND_TWO_NON_HEX_CHARS = Pattern.compile("%[^a-fA-F0-9]{2}");
  public static final Pattern PERCENT_FOLLOWED_BY_HEX_AND_NON_HEX = Pattern.compile("%[a-fA-F0-9][^a-fA-F0-9]");
  public static final Pattern PERCENT_FOLLOWED_BY_NON_HEX_AND_HEX = Pattern.compile("%[^a-fA-F0-9][a-fA-F0-9]");
  /**
   * decodeFilename applies these in this order. Each finds a percent that cannot start a
   * two-hex-digit escape, as in %zz, %4z, %z4, a percent one character before the end, or a
   * trailing percent.
   */
  public static final List<Pattern> NON_ESCAPE_PATTERNS = ImmutableList.of(PERCENT_AND_TWO_NON_HEX_CHARS,
          PERCENT_FOLLOWED_BY_HEX_AND_NON_HEX,
          PERCENT_FOLLOWED_BY_NON_HEX_AND_HEX,
          NEXT_TO_LAST_PERCENT, TRAILING_PERCENT);
  private final AntiVirusScanClient antiVirusScanClient;
  private final FileValidationAuditService auditService;
  private final FileExtensionService fileExtensionService;

  public FileValidationService(AntiVirusScanClient antiVirusScanClient,
                               FileValidationAuditService auditService,
                               FileExtensionService fileExtensionService) {
    this.antiVirusScanClient = Preconditions.checkNotNull(antiVirusScanClient);
    this.auditService = Preconditions.checkNotNull(auditService);
    this.fileExtensionService = Preconditions.checkNotNull(fileExtensionService);
  }

  /**
   * validates the file extension and performs an AntiVirus scan.
   * @see com.torneno.security.file.validator.FileValidator#validate(String, String, File, boolean, boolean)
   * @throws BlockedExtensionException if the extension is blocked.
   * @throws VirusFoundException when a virus is detected.
   * @throws AntiVirusScanTimeoutException when the scan times out.
   * @throws AntiVirusHostUnreachableException when the avs host is unreachable.
   */
  @Override
  public void validate(
      String userName,
      String originalFilename,
      File file,
      boolean isFileExtensionBlockingEnabled,
      boolean isFileValidationAntiVirusScanningEnabled
  ) {
    // When file is null, the client filename is used as the audit path, and the audit service
    // records UNKNOWN as the hash if no readable file exists at that name.
    String path = file == null? originalFilename : file.getAbsolutePath();
    // Computed before the try, so an exception here reaches the caller with no audit entry and no
    // totalFiles count.
    String promMetricsCounterLabel = getTrueExtension(originalFilename);
    try {
      // The extension check runs first, so a blocked file never reaches the antivirus scanner.
      validateExtension(originalFilename, promMetricsCounterLabel, file, isFileExtensionBlockingEnabled);
      checkForVirus(userName, originalFilename, file, isFileValidationAntiVirusScanningEnabled);
    } catch (BlockedExtensionException e) {
      blockedExtensions.labels(promMetricsCounterLabel).inc();
      auditService.auditBlockedFile(userName, e.getReportedFilename(), path,
              FileValidatorBlockedFileAuditLogEvent.Reason.EXTENSION,
              Strings.isNullOrEmpty(e.getExtension()) ? "no extension" : e.getExtension()
      );
      throw e;
    } catch (MimeTypeMismatchException e) {
      blockedExtensions.labels(promMetricsCounterLabel).inc();
      auditService.auditBlockedFile(
              userName,
              e.getReportedFilename(), path, FileValidatorBlockedFileAuditLogEvent.Reason.FILE_TYPE,
              e.getFileTypeMismatchLogMessage()
      );
      throw e;
    } catch (VirusFoundException e) {
      virusFound.labels(promMetricsCounterLabel, e.getSignature()).inc();
      auditService.auditBlockedFile(
              userName,
              e.getFilename(), path, FileValidatorBlockedFileAuditLogEvent.Reason.VIRUS, e.getSignature());
      throw e;
    } catch (AntiVirusScanTimeoutException e) {
      auditService.auditUnscannedFile(userName, originalFilename, path,
              FileValidatorUnscannedFileAuditLogEvent.ErrorType.TIMEOUT);
      throw e;
    } catch (AntiVirusHostUnreachableException e) {
      auditService.auditUnscannedFile(
              userName,
              originalFilename, path, FileValidatorUnscannedFileAuditLogEvent.ErrorType.UNREACHABLE);
      throw e;
    } catch (FileValidationException e) {
      auditService.auditUnscannedFile(
              userName,
              originalFilename, path, FileValidatorUnscannedFileAuditLogEvent.ErrorType.OTHER);
      throw e;
    } catch (Exception e) {
      auditService.auditUnscannedFile(
              userName,
              originalFilename, path, FileValidatorUnscannedFileAuditLogEvent.ErrorType.OTHER);
      throw new FileValidationException("Unexpected error",
              originalFilename, e);
    }
    finally {
      totalFiles.labels(promMetricsCounterLabel).inc();
    }
  }

  /**
   * Strips illegal characters and numbers of trailing whitespaces from the filename.
   *
   * @param filename the filename we want the true extension of.
   * @return the extension string without the leading dot.
   */
  private static final String getTrueExtension(String filename) {
    // Works on the URL-decoded name, so an encoded dot counts: file%2Eexe decodes to file.exe and
    // yields exe.
    String decodedFilename = decodeFilename(filename);
    String extension = "";
    // Each pass either finds a non-empty cleaned extension or shortens the name, so the loop ends,
    // and a name with no usable extension returns the empty string. For example, in a.exe.: the
    // raw extension is a colon, which strips to empty and is cut off. The remaining a.exe. has an
    // empty extension, so its last character is dropped, and a.exe then yields exe.
    while (decodedFilename.length() > 0 && extension.isEmpty()) {
      extension = Files.getFileExtension(decodedFilename);

      // no extension found yet: drop the last character and try again
      if (extension.isEmpty()) {
        decodedFilename = decodedFilename.substring(0, decodedFilename.length() - 1);
      } else {
        final String originalExtension = extension;
        extension = stripIllegalCharacters(extension);
        extension = RTRIM_REGEX.matcher(extension).replaceAll("");
        if (extension.isEmpty()) {
          decodedFilename = decodedFilename.substring(0, decodedFilename.length() - originalExtension.length());
        }
      }
    }
    return extension;
  }

  /**
   * Receives the normalized extension rather than the raw one, alongside the original name and
   * file. With blocking off, nothing is checked.
   */
  private void validateExtension(String filename, String extension, File file, boolean extensionBlockingEnabled) {
    if (extensionBlockingEnabled) {
      fileExtensionService.validate(filename, extension, file);
    }
  }

  private static final String stripIllegalCharacters(String extension) {
    return ILLEGAL_CHARS_REGEX.matcher(extension).replaceAll("");
  }

  /**
   * Before decoding, only percent signs that do not start a valid escape are rewritten to %25. So
   * 50%off.pdf becomes 50%25off.pdf and decodes back to 50%off.pdf instead of making URLDecoder
   * reject it. Valid escapes such as %41 are still decoded, and URLDecoder also turns a plus into
   * a space.
   */
  private static final String decodeFilename(String filename) {
    try {
      for (Pattern p : NON_ESCAPE_PATTERNS) {
        // escape percent signs that do not start a valid escape sequence so they survive decoding
        Matcher m = p.matcher(filename);
        while(m.find()) {
          int index = m.start();
          // A trailing percent has no characters after it to append.
          boolean includeEnd = index < filename.length() - 1;
          filename = filename.substring(0, index)
              + URLENCODED_PERCENT_SIGN
              + (includeEnd ? filename.substring(index + 1) : "");
          m = p.matcher(filename); // refresh after modification of filename
        }
      }
      return URLDecoder.decode(filename, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      // should never happen
      LOGGER.warn("Unable to find UTF-8 encoding for file extension validation; skipping urldecoding", e);
      return filename;
    }
  }

  /**
   * Returns without doing anything when scanning is off or there is no file.
   */
  private void checkForVirus(
      String userName,
      String originalFilename,
      File file,
      boolean isFileValidationAntiVirusScanningEnabled
  ) throws IOException {
    if (isFileValidationAntiVirusScanningEnabled && file != null) {
      // 26214400 bytes is 25 MiB. A larger file is audited as unscanned with SIZE and validation
      // returns normally, so the upload is not refused.
      if (file.length() > ANTIVIRUS_SCAN_MAX_FILE_SIZE_IN_BYTES) {
        LOGGER.debug("{} is requesting scan for file: {} but is being skipped because it is larger than {} bytes",
                userName,
                originalFilename,
                ANTIVIRUS_SCAN_MAX_FILE_SIZE_IN_BYTES);
        // log the file to ensure it exists in an audit log, but use the UNSCANNED_FILE audit type instead of BLOCKED_FILE,
        // since if the file is not scanned it is not technically blocked
        auditService.auditUnscannedFile(userName, originalFilename,  file.getAbsolutePath(),
                FileValidatorUnscannedFileAuditLogEvent.ErrorType.SIZE);
        return;
      }
      // Any exception from the scan propagates to the handlers in validate.
      antiVirusScanClient.scan(userName, originalFilename, file.getAbsolutePath());
    }
  }
}
