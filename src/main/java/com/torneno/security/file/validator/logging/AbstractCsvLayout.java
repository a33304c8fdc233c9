package com.torneno.security.file.validator.logging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Layout;

/**
 * Provides the basic functions of a CSV layout, as well as
 * mitigation of Excel-specific vulnerabilities from user-inputted data.
 */
public abstract class AbstractCsvLayout extends Layout {
    static final String CSV_MIME_TYPE = "text/csv";
    static final String SEPARATOR = ",";

    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every
     * formatTimestamp call on the layout.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Matches a value whose first character after any leading double quotes is =, @, - or +. The
     * quotes are allowed because escapeCsv may already have wrapped the value.
     */
    private static final Pattern excelInjectionPattern = Pattern.compile("^\"*(?<excelFormulaCharacter>[=@\\-+]).*", Pattern.DOTALL);

    public AbstractCsvLayout() {
        // Timestamps are always written in GMT, whatever the server's time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    /**
     * Format a millisecond-based timestamp into a GMT date string
     * 
     * @param millis  The timestamp in milliseconds
     * @return        The date string that corresponds to #millis
     */
    String formatTimestamp(long millis) {
        return dateFormat.format(new Date(millis));
    }

    /**
     * Properly format a log row from a list of string contents
     *
     * @param rowContents    list of strings representing the row's columns
     */
    protected String formatRow(List<String> rowContents) {
        // Escaping runs before sanitize, so the quote goes inside the CSV quoting. For example,
        // =1,2 becomes "=1,2" and then "'=1,2".
        String row = String.join(SEPARATOR, rowContents.stream().map(StringEscapeUtils::escapeCsv).map(this::sanitize).collect(Collectors.toList()));
        return row + LINE_SEP;
    }

    @Override
    public boolean ignoresThrowable() {
        return true;
    }

    @Override
    public void activateOptions() {
        // Nothing to do
    }

    @Override
    public String getContentType() {
        return CSV_MIME_TYPE;
    }

    /**
     * Mitigate CSV formula injection attacks by prefixing
     * Excel formulas with a single quote.
     * 
     * @param logMessage
     *            the input log message to scan for Excel formulas and other
     *            neutralization characters. To format a tuple of columns use
     *            formatRow.
     * @return the original string with any "dangerous characters" prefixed with
     *         a single quote to mitigate Excel formulas.
     */
    private String sanitize(String logMessage) {
        String returnMessage = logMessage;
        Matcher matcher = excelInjectionPattern.matcher(returnMessage);
        if(matcher.matches()) {
            String excelFormulaCharacter = matcher.group("excelFormulaCharacter");
            // This is the first occurrence, which is the captured character, since only double
            // quotes can come before it.
            int index = returnMessage.indexOf(excelFormulaCharacter);
            StringBuilder sb = new StringBuilder(returnMessage);
            returnMessage = sb.insert(index, "'").toString();
        }
        // A formula character right after a semicolon is also prefixed, so a;=b becomes a;'=b.
        return returnMessage.replaceAll(";([=@\\-+])", ";'$1");
    }
}
