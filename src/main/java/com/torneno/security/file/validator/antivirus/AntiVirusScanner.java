/*
 * Contract both scanners fulfil: scan one file path and return whether it is infected, or throw on
 * failure.
 */
package com.torneno.security.file.validator.antivirus;

import com.torneno.security.file.validator.antivirus.exceptions.AntiVirusUnavailableException;
import com.torneno.security.file.validator.antivirus.exceptions.ScanException;

import java.io.IOException;
import java.nio.file.Path;

public interface AntiVirusScanner {

    ScanResult scan(Path path) throws IOException, AntiVirusUnavailableException, ScanException;
}
