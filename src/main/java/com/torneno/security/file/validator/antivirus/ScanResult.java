/*
 * Outcome of one scan: the path, an infection flag and, when infected, a signature; the
 * two-argument constructor leaves the signature null.
 */
package com.torneno.security.file.validator.antivirus;

public class ScanResult {
    private String path;
    private boolean infected;
    private String signature;
    private Long responseTime;

    public ScanResult(String path, boolean infected, String signature) {
        this.path = path;
        this.infected = infected;
        this.signature = signature;
        // Holds the epoch-millisecond time this object was built, not an elapsed duration.
        this.responseTime = System.currentTimeMillis();
    }

    public ScanResult(String path, boolean infected) {
        this(path, infected, null);
    }

    public String getPath() {
        return this.path;
    }

    public boolean isInfected() {
        return infected;
    }

    public String getSignature() {
        return signature;
    }

    public Long getResponseTime() {
        return responseTime;
    }

}
