/*
 * Checks that ClamAvResultParser turns clamd reply text into a ScanStatus and a signature, taking
 * either a NUL-terminated byte reply or a String.
 */
package com.torneno.security.file.validator.antivirus.clamav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ClamAvResultParserTest {

    private final ClamAvResultParser parser = new ClamAvResultParser();

    @Test
    public void parsesClamdReplies() throws Exception {
        // A clean reply gives OK and a null signature; the byte form carries the trailing NUL that
        // clamd sends.
        ClamAvResult ok = parser.parse("stream: OK\0".getBytes(StandardCharsets.US_ASCII));
        assertEquals(ScanStatus.OK, ok.getStatus());
        assertNull(ok.getSignature());

        // For FOUND, the signature is the text between "stream: " and " FOUND".
        ClamAvResult found = parser.parse("stream: Eicar-Signature FOUND");
        assertEquals(ScanStatus.FOUND, found.getStatus());
        assertEquals("Eicar-Signature", found.getSignature());

        // A reply ending in ERROR maps to ERROR, whatever text comes before it.
        assertEquals(ScanStatus.ERROR, parser.parse("INSTREAM size limit exceeded. ERROR").getStatus());
    }
}
