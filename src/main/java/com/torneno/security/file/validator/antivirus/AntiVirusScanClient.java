/*
 * Runs one file through whichever scanner the supplier returns and records metrics: file size
 * before the scan, latency around it, and success, failure or timeout counts. Infection is
 * reported by throwing VirusFoundException rather than by a return value, so a normal return means
 * the file was judged benign. Scanner failures become a timeout exception, a host-unreachable
 * exception or a plain IOException, each with a message naming the uploading user.
 */
package com.torneno.security.file.validator.antivirus;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;
import com.torneno.security.file.validator.antivirus.exceptions.AntiVirusHostUnreachableException;
import com.torneno.security.file.validator.antivirus.exceptions.AntiVirusScanTimeoutException;
import com.torneno.security.file.validator.antivirus.exceptions.AntiVirusUnavailableException;
import com.torneno.security.file.validator.antivirus.exceptions.ScanException;
import com.torneno.security.file.validator.antivirus.exceptions.VirusFoundException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times and meters every scan and turns scanner failures into the exceptions callers expect.
 * It is a bean by AntiVirusClientSpringConfig's @Bean only (not by component scan as well).
 */
public class AntiVirusScanClient {

  private static final Logger LOG = LoggerFactory.getLogger(AntiVirusScanClient.class);

  private static final String SCAN_CONNECTION_ERROR_MESSAGE =
          "A file uploaded by %s was not scanned for viruses because the virus scanner is " +
                  "unavailable.";

  private static final String SCAN_TIMEOUT_ERROR_MESSAGE =
          "A file uploaded by %s was not scanned for viruses because the scan timed out.";

  private static final String SCAN_ERROR_MESSAGE =
          "A file uploaded by %s was not scanned for viruses because the scan failed.";

  /**
   * Converts the timer's seconds to milliseconds for the debug log.
   */
  private static final int DURATION_UNIT = 1000;

  /**
   * 25 × 1,048,576 = 26,214,400 bytes; it is public for callers, since scan itself only records
   * the size.
   */
  public static final long MAX_SCAN_FILE_SIZE = 25 * (1024 * 1024);  // 25MB

  static final Histogram scanLatency = Histogram.build()
      .name("appian_antivirus_latency_seconds")
      .help("Antivirus scan latency in seconds.")
      .register();

  /**
   * Ten buckets with upper bounds 1e3, 1e5, 1e7 … 1e21 bytes; a 26,214,400-byte file lands in the
   * 1e9 bucket.
   */
  static final Histogram fileSize = Histogram.build()
      .name("appian_antivirus_file_size_bytes")
      .exponentialBuckets(1e3, 100, 10)
      .help("Antivirus file size in bytes.")
      .register();

  static final Counter timeoutCount = Counter.build()
      .name("appian_antivirus_timeout_total")
      .help("Number of times the scan times out" + OldMetricsHandlerUtil.provideRenameSuffix(
              "appian_antivirus_timeout_total"))
      .register();

  static final Counter successfulScans = Counter.build()
      .name("appian_antivirus_successful_scan_total")
      .help("Number of successful scans performed" + OldMetricsHandlerUtil.provideRenameSuffix(
              "appian_antivirus_successful_scan_total"))
      .register();

  static final Counter unsuccessfulScans = Counter.build()
      .name("appian_antivirus_unsuccessful_scan_total")
      .help("Number of unsuccessful scans performed" + OldMetricsHandlerUtil.provideRenameSuffix(
              "appian_antivirus_unsuccessful_scan_total"))
      .register();

  private final AntiVirusScannerSupplier scannerSupplier;

  public AntiVirusScanClient(AntiVirusScannerSupplier scannerSupplier) {
    this.scannerSupplier = scannerSupplier;
  }

  /**
   * Both path and filename must be non-empty or IllegalArgumentException is thrown; username is
   * used only in messages and is not checked.
   */
  public void scan(String username, String filename, String path) throws IOException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(path));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(filename));

    Path fileToScan = Paths.get(path);

    // The size is read before the timer starts, so a missing or unreadable file throws IOException
    // here, neither timed nor counted.
    long fileToScanSize = Files.size(fileToScan);
    fileSize.observe(fileToScanSize);
    Histogram.Timer timer = scanLatency.startTimer();
    try {
      // The supplier is asked on every call, so a toggle flip takes effect on the next scan.
      ScanResult scanResult = scannerSupplier.get().scan(fileToScan);
      // Counted before the infection check, so an infected file still counts as a successful scan.
      successfulScans.inc();

      if (scanResult.isInfected()) {
        String msg = String.format("%s is MALICIOUS", scanResult.getPath());
        LOG.warn(msg);
        // Thrown inside the try, so it runs through the catch chain. Its catch follows
        // ScanException's, so Java requires it not to be a ScanException subtype; it is rethrown
        // unchanged and is not counted as unsuccessful.
        throw new VirusFoundException(msg, filename, scanResult.getSignature());
      }

      LOG.debug("{} is BENIGN", path);

    } catch (SocketTimeoutException e) {
      // Timeouts increment only timeoutCount, not unsuccessfulScans.
      timeoutCount.inc();
      throw new AntiVirusScanTimeoutException(String.format(SCAN_TIMEOUT_ERROR_MESSAGE, username), filename, e);
    } catch (AntiVirusUnavailableException e) {
      unsuccessfulScans.inc();
      throw new AntiVirusHostUnreachableException(String.format(SCAN_CONNECTION_ERROR_MESSAGE, username), filename, e);
    } catch (ScanException e) { //catching scan exceptions that don't indicate a virus was found
      LOG.error("Scan Error: file: {}, error: {}", path, e.getMessage(), e);
      unsuccessfulScans.inc();
      throw new IOException(String.format(SCAN_ERROR_MESSAGE, username), e);
    } catch (VirusFoundException e) {
      //virus found exceptions don't indicate an error in the scan itself, so raising but not counting
      //as an 'unsuccessful' scan.
      throw e;
    } catch (Exception e) {
      //all other errors.
      unsuccessfulScans.inc();
      // Precise rethrow keeps the declared type at IOException, so what arrives here is an
      // IOException, such as ClamAvScanner's invalid-path error, or an unchecked exception.
      throw e;
    } finally {
      // Runs on every exit path, including exceptions, and returns seconds; 0.25 s is logged as
      // 250.0.
      double elapsed = timer.observeDuration();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Scan Time: file: {}, size:{}, time: {}", path, fileToScanSize, elapsed * DURATION_UNIT);
      }
    }
  }
}
