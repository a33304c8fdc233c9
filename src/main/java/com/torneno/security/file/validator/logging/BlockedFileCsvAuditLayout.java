/*
 * Log4j layout that turns a blocked-file audit event into one CSV row, using AbstractCsvLayout for
 * the GMT timestamp, escaping and line ending.
 */
package com.torneno.security.file.validator.logging;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Produces a line of a CSV file when a file is blocked and denied to the user.
 */
public class BlockedFileCsvAuditLayout extends AbstractCsvLayout {
    static final String HEADER_STRING = "Timestamp,User,Document Name,Reason,Details,Hash" + LINE_SEP;

    @Override
    public String format(LoggingEvent event) {
        // The message must be a FileValidatorBlockedFileAuditLogEvent, or this cast throws
        // ClassCastException.
        FileValidatorBlockedFileAuditLogEvent message = (FileValidatorBlockedFileAuditLogEvent) event.getMessage();
        // Columns are added in HEADER_STRING order: timestamp, user, document name, reason,
        // details, hash.
        List<String> rowContents = Lists.newArrayList();
        rowContents.add(formatTimestamp(event.getTimeStamp()));
        rowContents.add(message.getUsername());
        rowContents.add(message.getFilename());
        rowContents.add(message.getReason().getDisplayString());
        rowContents.add(message.getDetails());
        rowContents.add(message.getHash());
        return formatRow(rowContents);
    }

    @Override
    public String getHeader() {
        return HEADER_STRING;
    }
}
