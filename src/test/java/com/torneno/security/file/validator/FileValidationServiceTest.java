/*
 * Builds a FileValidator from FileValidationSpringConfig against a temporary settings home and
 * checks that extension, content-type, archive and virus checks throw the expected
 * FileValidationException subclasses and write audit rows. Before any test runs, the class sets
 * security.home, installs a new FeatureToggleConfiguration and starts two ClusterWideAvStandIn
 * services: one pointed at clamd on the loopback port 3310, the other at a port where nothing
 * listens. Each test gets its validator from validator(). That method closes the previous context,
 * rewrites features.properties and antivirus.properties, and then starts a new context, so the new
 * settings are read. Log4j appenders attached before each test collect rows from both audit
 * loggers into one StringWriter, which the assertions search.
 */
package com.torneno.security.file.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.security.file.validator.antivirus.AntiVirusScannerSupplier;
import com.torneno.security.file.validator.antivirus.exceptions.AntiVirusHostUnreachableException;
import com.torneno.security.file.validator.antivirus.exceptions.VirusFoundException;
import com.torneno.security.file.validator.exceptions.FileValidationException;
import com.torneno.security.file.validator.extension.exceptions.BlockedExtensionException;
import com.torneno.security.file.validator.extension.exceptions.MimeTypeMismatchException;
import com.torneno.security.file.validator.logging.BlockedFileCsvAuditLayout;
import com.torneno.security.file.validator.logging.UnscannedFileCsvAuditLayout;
import com.torneno.stubs.antivirus.ClusterWideAvStandIn;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * FileValidationService through the validator's Spring configuration, with a settings home of its
 * own. Needs clamd on 127.0.0.1:3310 (as conf/antivirus.properties says): {@code bash .ci/clamd.sh}.
 */
public class FileValidationServiceTest {

  /**
   * clamd reports this text under a signature that begins with "Eicar-Test-Signature", as
   * findsEicarWithEitherScanner asserts.
   */
  static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
  /**
   * A small PDF document that passes every check when uploaded as report.pdf, so it serves as the
   * clean case and as the file sent to an unreachable scanner.
   */
  static final String PDF = "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
      + "2 0 obj <</Type /Pages /Kids [] /Count 0>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n";
  /**
   * These bytes do not match a PDF, so saved as c.pdf and uploaded as image.pdf they make the
   * content check throw MimeTypeMismatchException.
   */
  static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

  /**
   * A class-wide folder that holds the settings home and every uploaded file; JUnit deletes it
   * after the last test.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  /**
   * The home's conf folder. validator() and useClusterWideScanner() overwrite its properties files
   * before each context is built.
   */
  private static File conf;

  /**
   * Started against clamd on port 3310. Its getPort() is passed as the cluster-wide port whenever
   * that scanner is meant to work.
   */
  private static ClusterWideAvStandIn standIn;
  /**
   * Started against a port that was free a moment earlier, so no scanner sits behind it and a
   * validator routed to it cannot scan.
   */
  private static ClusterWideAvStandIn standInWithoutClamd;
  /**
   * Both appenders write into this one writer, so a single search covers blocked and unscanned
   * rows; each test instance gets a new writer.
   */
  private final StringWriter audit = new StringWriter();
  private final WriterAppender blocked = new WriterAppender(new BlockedFileCsvAuditLayout(), audit);
  private final WriterAppender unscanned = new WriterAppender(new UnscannedFileCsvAuditLayout(), audit);
  /**
   * Holds the context behind the latest validator. It is closed before the next one is built and
   * again after each test.
   */
  private AnnotationConfigApplicationContext context;

  /**
   * security.home is set before any context exists, because every context built later reads its
   * settings from that home.
   */
  @BeforeClass
  public static void startHomeAndStandIns() throws IOException {
    File home = tmp.newFolder("home");
    conf = new File(home, "conf");
    conf.mkdirs();
    System.setProperty("security.home", home.getAbsolutePath());
    // A new FeatureToggleConfiguration replaces any toggle state already registered in the JVM.
    ConfigurationFactory.setConfiguration(FeatureToggleConfiguration.class, new FeatureToggleConfiguration());
    // Pointed at clamd on 3310, so scans sent through this service reach a running scanner.
    standIn = ClusterWideAvStandIn.start(0, "127.0.0.1", 3310, 10000);
    // freePort() closes its socket before returning, so this service points at a port with nothing
    // listening.
    standInWithoutClamd = ClusterWideAvStandIn.start(0, "127.0.0.1", freePort(), 10000);
  }

  @AfterClass
  public static void stop() {
    // Closes both services and undoes the global settings, so later test classes start from
    // defaults again.
    standIn.close();
    standInWithoutClamd.close();
    System.clearProperty("security.home");
    ConfigurationFactory.setConfiguration(FeatureToggleConfiguration.class, new FeatureToggleConfiguration());
  }

  @Before
  public void captureAuditRows() {
    // The loggers are looked up by the names FileValidationSpringConfig defines. Appenders stay on
    // these shared loggers until removeAppenders detaches them.
    Logger.getLogger(FileValidationSpringConfig.BLOCKED_AUDIT_LOGGER).addAppender(blocked);
    Logger.getLogger(FileValidationSpringConfig.UNSCANNED_AUDIT_LOGGER).addAppender(unscanned);
  }

  @After
  public void removeAppenders() {
    Logger.getLogger(FileValidationSpringConfig.BLOCKED_AUDIT_LOGGER).removeAppender(blocked);
    Logger.getLogger(FileValidationSpringConfig.UNSCANNED_AUDIT_LOGGER).removeAppender(unscanned);
    // Closes the context from the last validator() call of the test.
    closeContext();
  }

  private void closeContext() {
    // Does nothing when the test never built a context.
    if (context != null) {
      context.close();
    }
  }

  @Test
  public void extensionAndContentChecks() throws Exception {
    // One validator (clamd on 3310, toggle off) covers every case here, and each file also passes
    // through the virus scan.
    FileValidator validator = validator(3310, standIn.getPort(), false);

    validator.validate("alice", "report.pdf", file("a.pdf", PDF.getBytes(StandardCharsets.US_ASCII)), true, true);

    // The bytes are passed through ISO-8859-1 so each char becomes exactly one byte.
    BlockedExtensionException exe = expect(BlockedExtensionException.class,
        validator, "setup.exe", file("b.exe", "MZ\u0090\0".getBytes(StandardCharsets.ISO_8859_1)));
    // The extension is reported in lower case and without the dot.
    assertEquals("exe", exe.getExtension());

    expect(MimeTypeMismatchException.class, validator, "image.pdf", file("c.pdf", PNG));

    // Only the second entry has a blocked extension. The exception carries that inner extension
    // but reports the uploaded name bundle.zip, not tools/setup.exe.
    BlockedExtensionException inZip = expect(BlockedExtensionException.class,
        validator, "bundle.zip", zip("docs/readme.txt", "tools/setup.exe"));
    assertEquals("exe", inZip.getExtension());
    assertEquals("bundle.zip", inZip.getReportedFilename());
    // An upper-case archive name still has its entries checked.
    expect(BlockedExtensionException.class, validator, "BUNDLE.ZIP", zip("tools/setup.exe"));

    // The blocked-extension row carries the user, the file name, the reason "File Extension" and
    // the extension. The content mismatch row uses the reason "File Type".
    assertTrue(audit.toString(), audit.toString().contains(",alice,setup.exe,File Extension,exe,"));
    assertTrue(audit.toString(), audit.toString().contains(",alice,image.pdf,File Type,"));
  }

  @Test
  public void findsEicarWithEitherScanner() throws Exception {
    File eicar = file("eicar.txt", EICAR.getBytes(StandardCharsets.US_ASCII));
    // Each time only the scanner that the toggle picks can find it: the other one is down.
    VirusFoundException clamAv = expect(VirusFoundException.class,
        validator(3310, standInWithoutClamd.getPort(), false), "eicar.txt", eicar);
    // Only the prefix of the signature is compared.
    assertTrue(clamAv.getSignature(), clamAv.getSignature().startsWith("Eicar-Test-Signature"));

    // The toggle is on and clamd is pointed at a free port, so any result must come from the
    // cluster-wide service through standIn.
    FileValidator clusterWide = validator(freePort(), standIn.getPort(), true);
    // A clean file passes first, which shows the cluster-wide path answers before the infected
    // file is sent.
    clusterWide.validate("alice", "notes.txt", file("clean.txt", "hello".getBytes(StandardCharsets.US_ASCII)), true, true);
    VirusFoundException found = expect(VirusFoundException.class, clusterWide, "eicar.txt", eicar);
    assertTrue(found.getSignature(), found.getSignature().startsWith("Eicar-Test-Signature"));
    // The virus row carries the reason "Virus Detected" followed by the signature.
    assertTrue(audit.toString(), audit.toString().contains(",alice,eicar.txt,Virus Detected,Eicar-Test-Signature"));
  }

  @Test
  public void reportsScannerUnreachable() throws Exception {
    File pdf = file("d.pdf", PDF.getBytes(StandardCharsets.US_ASCII));
    // clamd down; then the cluster-wide service up but unable to scan (503).
    expect(AntiVirusHostUnreachableException.class, validator(freePort(), standIn.getPort(), false), "report.pdf", pdf);
    // Here clamd is up on 3310, but the toggle routes the scan to standInWithoutClamd, so the
    // cluster-wide path is the one that fails.
    expect(AntiVirusHostUnreachableException.class, validator(3310, standInWithoutClamd.getPort(), true),
        "report.pdf", pdf);

    // Counts the audit rows by splitting on the row text; with a limit of -1, trailing empty parts
    // are kept. Two rows give three parts, and 3 - 1 = 2, one row per failure.
    assertEquals(audit.toString(), 2, audit.toString().split(",alice,report.pdf,Scanner unreachable,", -1).length - 1);
  }

  /** A validator from the validator's configuration, with the settings pointing at the given scanners. */
  private FileValidator validator(int clamdPort, int clusterWidePort, boolean clusterWide) throws IOException {
    // Only one validator context is live at a time.
    closeContext();
    useClusterWideScanner(clusterWide);
    // Both files are written before the context below is created, so it starts with exactly this
    // call's ports and toggle.
    Files.write(new File(conf, "antivirus.properties").toPath(),
        ("antivirus.server.clamav.port=" + clamdPort + "\nantivirus.server.cluster-wide.port=" + clusterWidePort
            + "\nantivirus.server.clamav.timeout=10000\nantivirus.server.cluster-wide.timeout=10000\n")
            .getBytes(StandardCharsets.US_ASCII));
    context = new AnnotationConfigApplicationContext(FileValidationSpringConfig.class);
    return context.getBean(FileValidator.class);
  }

  /** The feature toggle that picks the scanner, set in the settings (conf.features). */
  private static void useClusterWideScanner(boolean on) throws IOException {
    // Overwrites the whole features file with this single toggle line.
    Files.write(new File(conf, "features.properties").toPath(),
        (AntiVirusScannerSupplier.CLUSTER_WIDE_AV_ENABLED_TOGGLE + "=" + on + "\n").getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Runs validate as user alice with both flags true and returns the thrown exception cast to the
   * expected type. The classes are compared exactly, so a different subclass, even one of T, fails
   * the test, and so does no exception at all.
   */
  private static <T extends FileValidationException> T expect(Class<T> type, FileValidator validator,
                                                              String filename, File file) {
    try {
      validator.validate("alice", filename, file, true, true);
    } catch (FileValidationException e) {
      assertEquals(e.toString(), type, e.getClass());
      return type.cast(e);
    }
    // fail always throws, so the return below is never reached.
    fail(filename + " passed; expected " + type.getSimpleName());
    return null;
  }

  private File file(String name, byte[] content) throws IOException {
    // A repeated name overwrites the earlier file in the folder root.
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), content);
    return file;
  }

  private File zip(String... entries) throws IOException {
    // Every call writes upload.zip again, so a later zip() replaces the earlier archive.
    File file = new File(tmp.getRoot(), "upload.zip");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      for (String entry : entries) {
        zip.putNextEntry(new ZipEntry(entry));
        // Every entry holds the same seven ASCII bytes; only the entry names matter to the checks.
        zip.write("content".getBytes(StandardCharsets.US_ASCII));
        zip.closeEntry();
      }
    }
    return file;
  }

  private static int freePort() throws IOException {
    // The socket is closed before the number is returned, so the port is free at that moment but
    // not reserved; the tests use it as a port where nothing listens.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
