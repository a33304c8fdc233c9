/*
 * Checks an uploaded file's extension against a block list or allow list, chosen by the store's
 * current mode. It may then compare the content-detected mime type with the name and, for archive
 * extensions, pass every archive entry back through the same checks. The File overload only opens
 * a stream and hands it to the InputStream overload, which does all the work. One buffered stream
 * is shared by the mime checker and the archive reader, each behind a close shield. Entries
 * recurse into validate with the entry name as filename, so an archive inside an archive is
 * checked in turn while the toggles stay on.
 */
package com.torneno.security.file.validator.extension;

import com.torneno.features.FeatureToggleClient;
import com.torneno.security.file.validator.exceptions.FileValidationException;
import com.torneno.security.file.validator.extension.exceptions.BlockedExtensionException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileExtensionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileExtensionService.class);

    private final FileExtensionStore fileExtensionStore;
    private final MimeTypeChecker mimeTypeChecker;
    private final FeatureToggleClient featureToggleClient;
    /**
     * Lower-case names of the archive formats that get their entries scanned; the extension is
     * matched against them ignoring case.
     */
    private static final Set<String> ARCHIVE_EXTENSIONS = Set.of("zip", "gz", "tar", "jar");

    public FileExtensionService(FileExtensionStore fileExtensionStore,
                                MimeTypeChecker mimeTypeChecker,
                                FeatureToggleClient featureToggleClient) {
        // The store and the mime checker must be non-null, or construction fails with a
        // NullPointerException.
        Preconditions.checkNotNull(fileExtensionStore);
        Preconditions.checkNotNull(mimeTypeChecker);

        this.fileExtensionStore = fileExtensionStore;
        this.mimeTypeChecker = mimeTypeChecker;
        this.featureToggleClient = featureToggleClient;
    }

    /**
     * Validates original filename and extension and checks content based mime type if enabled by the given file.
     * @param filename - the filename of the file
     * @param extension - the initial extension of the file
     * @param file - the file to be checked
     */
    public void validate(String filename, String extension, File file) {
        // A null file is passed on as a null stream, and try-with-resources skips closing it. An
        // IOException is logged and rethrown unchecked, so an unreadable file is not approved.
        try (InputStream inputStream = file == null ? null : Files.newInputStream(file.toPath())) {
            validate(filename, extension, inputStream);
        } catch (IOException e) {
            LOGGER.error("Unexpected: Could not find file, {}", file.getAbsolutePath());
            LOGGER.error("IOException in reading file", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Validates original filename and extension and checks content based mime type if enabled by the input stream.
     * @param filename - the filename of the stream
     * @param extension - the initial extension of the file
     * @param inputStream - the file to be checked
     */
    public void validate(String filename, String extension, InputStream inputStream) {
        // Only the filename is required. A null or empty extension is judged by the store's
        // empty-extension flags, not by the lists.
        Preconditions.checkNotNull(filename);

        LOGGER.debug("Validating {}", filename);

        // The mode is read from the store on every call, so a change in the store applies to the
        // next validation.
        ExtensionBlockingMode mode = fileExtensionStore.getMode();

        LOGGER.debug("Extension: {}; Mode: {}", extension, mode);

        // The extension check runs before any byte of the stream is read, so a rejected name never
        // has its content inspected.
        switch (mode) {
            case BLACKLIST:
                if (isBlockedForBlacklist(extension)) {
                    logAndThrowException(filename, extension, mode);
                }
                break;

            case WHITELIST:
                if (!isAllowedForWhitelist(extension)) {
                    logAndThrowException(filename, extension, mode);
                }
                break;

            default:
                throw new IllegalStateException("Unsupported mode: " + mode);
        }

        // Closing bis here also closes the caller's stream. The shield keeps the mime checker's
        // own wrapper from closing bis, because the archive scan still has to read from it.
        try (BufferedInputStream bis = new BufferedInputStream(inputStream);
             CloseShieldInputStream clonedForMimeType = CloseShieldInputStream.wrap(bis)) {
            if (fileExtensionStore.isMimeTypeCheckEnabled()) {
                mimeTypeChecker.validate(filename, clonedForMimeType);
            }
            // The archive scan needs both the feature toggle and the store flag. The extension
            // matches an entry of ARCHIVE_EXTENSIONS ignoring case, as the extension lists do.
            if (featureToggleClient.isFeatureEnabled("ae.scalable-resilient-services.upload-zip-content-check-enabled") && fileExtensionStore.isCheckZipContentEnabled() && extension != null && ARCHIVE_EXTENSIONS.stream().anyMatch(extension::equalsIgnoreCase)) {
                // The mime check may already have consumed bytes from bis, so
                // validateArchiveContents first tries to rewind.
                validateArchiveContents(filename, bis);
            }
        } catch (IOException e) {
               // Read failures become unchecked, as in the File overload.
               throw new RuntimeException(e);
        }
    }

    private void validateArchiveContents(String filename, BufferedInputStream bis) throws IOException {

        // Reset returns bis to its last mark if one was set. Without a mark it throws, the failure
        // is ignored, and reading goes on from the current position.
        tryReset(bis);
        // cis is a decompressing stream for a recognised compressed format such as gzip, otherwise
        // bis itself. The archive factory detects the format from the stream's leading bytes,
        // which needs mark support, and both choices provide it.
        try (InputStream cis = tryGetCompressorInputStream(bis);
             ArchiveInputStream<? extends ArchiveEntry> zis = new ArchiveStreamFactory().createArchiveInputStream(cis)) {

            ArchiveEntry zipEntry;
                // Each entry is judged by its own name: an entry "docs/run.EXE" gets extension
                // "EXE", which the lists match ignoring case.
                while ((zipEntry = zis.getNextEntry()) != null) {
                    // The shield lets the nested validate close its BufferedInputStream without
                    // closing zis, which must stay open for the next entry.
                    try (CloseShieldInputStream nestedCloned = CloseShieldInputStream.wrap(zis);) {
                        validate(zipEntry.getName(), FilenameUtils.getExtension(zipEntry.getName()), nestedCloned);
                    } catch (FileValidationException validationException) {
                        // The exception rises through every enclosing archive level, and each
                        // level calls setArchiveName in turn, the outermost last.
                        validationException.setArchiveName(filename);
                        throw validationException;
                    }
                }
        } catch (ArchiveException e) {
            LOGGER.warn("Unable to open archive file {} to check for file extension validations", filename, e);
        }
    }

    private void tryReset(BufferedInputStream bis) {
        try {
            bis.reset();
        } catch (IOException e) {
            LOGGER.debug("Unable to reset stream, its likely the first read. Ignoring");
        }
    }

    private InputStream tryGetCompressorInputStream(BufferedInputStream bis) {
        try {
            // The factory picks the compression format from the stream's signature. Its output is
            // buffered again so that the archive factory can mark it; any failure, including an
            // unknown format, falls back to bis.
            return new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(bis));
        } catch (Exception e) {
            LOGGER.debug("Unable to create compressor input stream, its likely not a compressed file. Ignoring and returned default inputstream");
            return bis;
        }
    }

    private boolean isBlockedForBlacklist(String extension) {
        // Strings.isNullOrEmpty treats null and "" alike, so both follow the single
        // empty-extension flag.
        if (Strings.isNullOrEmpty(extension)) {
            return fileExtensionStore.isEmptyExtensionBlockedByBlacklist();

        } else {
            return exists(extension, fileExtensionStore.getExtensionBlacklist());
        }
    }

    private boolean isAllowedForWhitelist(String extension) {
        if (Strings.isNullOrEmpty(extension)) {
            return fileExtensionStore.isEmptyExtensionAllowedByWhitelist();

        } else {
            return exists(extension, fileExtensionStore.getExtensionWhitelist());
        }
    }

    /**
     * For example, the list "exe  bat" checked against "BAT" parses to [exe, bat] and matches
     * ignoring case, giving true.
     */
    private boolean exists(String extension, String extensions) {
        return parseExtensionList(extensions)
                .stream()
                .anyMatch(s -> s.equalsIgnoreCase(extension));
    }

    private void logAndThrowException(String filename,
                                      String extension,
                                      ExtensionBlockingMode mode) {
        boolean isEmpty = Strings.isNullOrEmpty(extension);
        String msg;

        // The wording tells an empty extension apart from a listed or unlisted one, so the message
        // shows which rule rejected the file.
        switch (mode) {
            case BLACKLIST:
                msg = isEmpty
                        ? String.format("Empty extensions are blocked in %s", mode)
                        : String.format("Found extension '%s' in %s", extension, mode);
                break;
            case WHITELIST:
                msg = isEmpty
                        ? String.format("Empty extensions are not included in %s", mode)
                        : String.format("Did not find extension '%s' in %s", extension, mode);
                break;
            default:
                msg = String.format("Unexpected exception when validating '%s' in %s", extension, mode);
                break;
        }

        // This always throws, so the callers in validate never continue past a rejection.
        throw new BlockedExtensionException(msg, filename, extension, mode);
    }

    public static List<String> parseExtensionList(String extensionList) {
        // Splits on runs of whitespace after trimming. The filter drops the lone "" that splitting
        // an empty string yields, so null or blank gives an empty list and "  exe\tbat\n" gives
        // [exe, bat].
        return Lists.newArrayList(Strings.nullToEmpty(extensionList).trim().split("\\s+")).stream()
                .filter(ext -> !ext.equals(""))
                .collect(Collectors.toList());
    }
}
