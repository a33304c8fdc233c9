/*
 * Compares the mime type Tika detects from a file's bytes with the type its filename implies, and
 * rejects the file when the extension is not among those expected for the detected content. Both
 * validate overloads wrap their input in a TikaInputStream and share validateWithTikaInputStream;
 * a read failure is logged and yields null instead of a result. Expected extensions come from
 * walking the registry's type tree down through subtypes and up through supertypes, with the
 * octet-stream extensions as a fallback. Names whose type Tika does not know, or whose type has no
 * magic signature up its supertype chain, pass without a content comparison.
 */
package com.torneno.security.file.validator.extension;

import com.torneno.security.file.validator.exceptions.FileValidationException;
import com.torneno.security.file.validator.extension.exceptions.MimeTypeMismatchException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.tika.Tika;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeTypeChecker {

    public static final Logger LOG = LoggerFactory.getLogger(MimeTypeChecker.class);
    private Tika tika;
    private MimeTypes mimeTypes;
    private MediaTypeRegistry mediaTypeRegistry;

    public MimeTypeChecker(Tika tika, MimeTypes mimeTypes) {
        this.tika = tika;
        this.mimeTypes = mimeTypes;
        this.mediaTypeRegistry = mimeTypes.getMediaTypeRegistry();
    }

    /**
     * Reasons a file was accepted. Only EXTENSION_MATCHES_CONTENT means the content was actually
     * compared with the name.
     */
    public enum SuccessMode {
        EXTENSION_MIME_TYPE_NOT_KNOWN,
        EXTENSION_MIME_TYPE_HAS_NO_IDENTIFIER,
        NO_KNOWN_CONTENT_BASED_EXTENSIONS,
        EXTENSION_MATCHES_CONTENT        
    }

    public SuccessMode validate(String originalFilename, File file) {
        try (TikaInputStream tikaInputStream = TikaInputStream.get(file.toPath())) {
            return validateWithTikaInputStream(originalFilename, tikaInputStream);
        } catch (IOException e) {
            LOG.error("Unexpected: Could not find file, {}", file.getAbsolutePath());
            LOG.error("IOException in reading file : ", e);
            return null;
        }
    }

    public SuccessMode validate(String originalFilename, InputStream inputStream) {
        try (TikaInputStream tikaInputStream = TikaInputStream.get(inputStream)) {
            return validateWithTikaInputStream(originalFilename, tikaInputStream);
        } catch (IOException e) {
            LOG.error("Unexpected: Unable to process the input stream for the file, {}", originalFilename);
            LOG.error("IOException in reading input stream : ", e);
            return null;
        }
    }

    @VisibleForTesting
    SuccessMode validateWithTikaInputStream(String originalFilename, TikaInputStream tikaInputStream) {

        // Guava takes the text after the last dot, or "" when there is none; lower-casing turns
        // "photo.JPG" into "jpg".
        String extension = Files.getFileExtension(originalFilename).toLowerCase();

        try {
            // A detection failure gives null here rather than an exception, and the empty
            // expected-extension sets then lead to the octet-stream fallback.
            MimeType contentBasedMimeType = getContentBasedMimeType(tikaInputStream);
            MimeType extensionBasedMimeType = getExtensionBasedMimeType(originalFilename);

            if (isUnknownExtension(extensionBasedMimeType, extension)) {
                LOG.info("{} had an extension that is not known", originalFilename);
                return SuccessMode.EXTENSION_MIME_TYPE_NOT_KNOWN;
            }

            // extensionBasedMimeType is non-null here, because the previous check returns for null
            // before hasIdentifier dereferences it.
            if (!hasIdentifier(extensionBasedMimeType)) {
                LOG.info("{}'s mime type has no identifier", originalFilename);
                return SuccessMode.EXTENSION_MIME_TYPE_HAS_NO_IDENTIFIER;
            }

            Set<String> expectedExtensions = getExpectedExtensions(contentBasedMimeType);
            // Tika stores extensions with a leading dot, hence the prefix. For example, "a.pdf"
            // whose bytes are detected as PNG fails when ".pdf" is not in the set built from the
            // PNG type.
            if (!expectedExtensions.contains("." + extension)) {
                LOG.debug("{} was not in the expected extension list", extension);
                throw new MimeTypeMismatchException("The fileInputStream content differs from its extension.",
                        originalFilename,
                        extension,
                        contentBasedMimeType != null ? contentBasedMimeType.toString() : null,
                        Lists.newArrayList(expectedExtensions));

            }
        } catch (MimeTypeException e) {
                // A MimeTypeException from a registry lookup rejects the file as a general
                // validation failure, not as a mismatch.
                throw new FileValidationException("Mime type detected was invalid", originalFilename, e);
        }

        return SuccessMode.EXTENSION_MATCHES_CONTENT;

    }

    private MimeType getContentBasedMimeType(TikaInputStream tikaInputStream) {
        try {
            // Detection here sees only the bytes, since it gets an empty Metadata and no filename.
            return mimeTypes.getRegisteredMimeType(tika.detect(
                    tikaInputStream, new Metadata()));
        } catch (Exception e) {
            LOG.debug("Error getting mime type for file: {}", e.getMessage());
            return null;
        }
    }

    private MimeType getExtensionBasedMimeType(String filename) {
        try {
            // Detection from the name alone, with no content read.
            return mimeTypes.getRegisteredMimeType(tika.detect(filename));
        } catch (Exception e) {
            LOG.debug("Error getting mime type for file: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Gets all extensions for a mime type. Differs from {@link MimeType#getExtensions} as it also checks
     * ancestral types and descendant types. Falls back to the extensions of octet stream if none are found.
     * @param mimeType - the mime type to get extensions for (inclusive of ancestors and descendants)
     * @return the set of expected extensions
     * @throws MimeTypeException
     */
    @VisibleForTesting
    Set<String> getExpectedExtensions(MimeType mimeType) throws MimeTypeException {
        // The given type itself is counted by both walks. When content detection returned null,
        // both sets are empty and the fallback applies.
        Set<String> extensionSet = Sets.union(getExtensionsFromDescendants(mimeType), getExtensionsFromAncestors(mimeType));
        if (extensionSet.isEmpty()) {
            extensionSet = getExtensionsFromOctetStream();
        }
        return extensionSet;
    }

    private Set<String> getExtensionsFromOctetStream() throws MimeTypeException {
        Set<String> extensions = Sets.newHashSet();
        extensions.addAll(mimeTypes.getRegisteredMimeType(MediaType.OCTET_STREAM.toString()).getExtensions());
        return extensions;
    }

    /**
     * Gets all descendant extensions of the mime type
     * @return the extensions of the mime type and all of its descendants
     * @throws MimeTypeException
     */
    private Set<String> getExtensionsFromDescendants(MimeType mimeType) throws MimeTypeException {
        //start at parent, traverse all children adding extensions
        Set<String> extensions = Sets.newHashSet();
        if (mimeType != null) {
            extensions.addAll(mimeType.getExtensions());
            // Recurses through every child type known to the registry, gathering the extensions of
            // the whole subtree.
            for (MediaType type : mediaTypeRegistry.getChildTypes(mimeType.getType())) {
                MimeType mimeTypeForMediaType = mimeTypes.getRegisteredMimeType(type.toString());
                extensions.addAll(getExtensionsFromDescendants(mimeTypeForMediaType));
            }
        }
        return extensions;
    }

    Set<String> getExtensionsFromAncestors(MimeType mimeType) throws MimeTypeException {
        Set<String> extensions = Sets.newHashSet();
        // The upward walk stops at octet stream, so the root's generic extensions never join the
        // expected set this way.
        if (mimeType != null && !mimeType.getType().equals(MediaType.OCTET_STREAM)) {

            // add extensions from mime type
            extensions.addAll(mimeType.getExtensions());

            // traverse to parents and add
            MediaType parent = mediaTypeRegistry.getSupertype(mimeType.getType());
            if (parent != null) {
                MimeType parentMimeType = mimeTypes.getRegisteredMimeType(parent.toString());
                extensions.addAll(getExtensionsFromAncestors(parentMimeType));
            }
        }

        return extensions;
    }


    private boolean mimeTypeHasKnownExtension(Set<String> extensions) {
        return extensions.size() > 0;
    }

    private boolean isUnknownExtension(MimeType mimeType, String extension) throws MimeTypeException {
        if(mimeType == null) { return true; }
        // A name Tika cannot place is detected as octet stream. It counts as unknown only if its
        // extension is not one of octet-stream's own registered extensions, so those extensions
        // still go on to the content comparison.
        if(mimeType.getType().equals(MediaType.OCTET_STREAM)) {
            List<String> extensions = Lists.newArrayList(mimeTypes.getRegisteredMimeType(MediaType.OCTET_STREAM.toString()).getExtensions());
            if (extensions.stream()
                .noneMatch(("." + extension)::equalsIgnoreCase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks up the supertypes until one has a magic signature. Reaching the top or octet stream
     * without one returns false, because content detection could never confirm such a type. A
     * subtype without its own magic still returns true when its supertype has magic.
     */
    private boolean hasIdentifier(MimeType mimeType) throws MimeTypeException {
        MediaType parentType =  mediaTypeRegistry.getSupertype(mimeType.getType());
        if(mimeType.hasMagic()) {
            return true;
        } else if(parentType == null || parentType.equals(MediaType.OCTET_STREAM)){
            return false;
        } else {
            return hasIdentifier(mimeTypes.getRegisteredMimeType(parentType.toString()));
        }
    }
}
