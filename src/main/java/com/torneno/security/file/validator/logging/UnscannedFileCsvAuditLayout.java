/*
 * Log4j layout that writes one CSV row per unscanned-file event, with five columns in
 * HEADER_STRING order, escaped and timestamped by AbstractCsvLayout.
 */
package com.torneno.security.file.validator.logging;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Produces a line of a CSV file when a file can't be scanned.
 */
public class UnscannedFileCsvAuditLayout extends AbstractCsvLayout {
    static final String HEADER_STRING = "Timestamp,User,Document Name,Reason,Hash" + LINE_SEP;

    @Override
    public String format(LoggingEvent event) {
        List<String> rowContents = Lists.newArrayList();
        // Unless the message is a FileValidatorUnscannedFileAuditLogEvent, this cast throws
        // ClassCastException.
        FileValidatorUnscannedFileAuditLogEvent message = (FileValidatorUnscannedFileAuditLogEvent) event.getMessage();
        rowContents.add(formatTimestamp(event.getTimeStamp()));
        rowContents.add(message.getUsername());
        rowContents.add(message.getFilename());
        // The error type's display string fills the Reason column. For example, TIMEOUT gives
        // "Timeout".
        rowContents.add(message.getErrorType().getDisplayString());
        rowContents.add(message.getHash());
        return formatRow(rowContents);
    }

    @Override
    public String getHeader() {
        return HEADER_STRING;
    }
}
