/*
 * Package-private outcomes ClamAvResultParser assigns; ClamAvScanner switches on all three.
 */
package com.torneno.security.file.validator.antivirus.clamav;

enum ScanStatus {
    OK,
    FOUND,
    ERROR

}
