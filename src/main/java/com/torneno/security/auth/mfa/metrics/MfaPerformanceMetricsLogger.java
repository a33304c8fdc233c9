/*
 * Records how long MFA verification codes take to generate and to validate, as two Prometheus
 * histograms registered once when the class loads. Callers pass elapsed milliseconds, and
 * validation times are split into success and failure series by a status label.
 */
package com.torneno.security.auth.mfa.metrics;

import io.prometheus.client.Histogram;

/**
 * Utility class used to log, all performance assessor associated with mfa verification
 * code generation/validation feature. This class uses the prometheus client to define histograms
 * of different MFA code generation, validation timings.
 */
public final class MfaPerformanceMetricsLogger {

    /**
     * Only static members are used, so no instance is needed.
     */
    private MfaPerformanceMetricsLogger() {
        // Disable instantiation
    }

    private static final String APPIAN_NAMESPACE = "appian";

    private static final String MFA_SUBSYSTEM = "mfa";

    /**
     * Bounds are in milliseconds to match the callers' values; buckets are cumulative, so a 75 ms
     * observation counts toward the 100, 500, 3000 and +Inf buckets.
     */
    private static final double[] MFA_CODE_GENERATION_TIME_BUCKETS = { 50, 100, 500, 3000 };

    private static final double[] MFA_CODE_VALIDATION_TIME_BUCKETS = { 50, 100, 500, 3000 };

    private static final Histogram MFA_CODE_GENERATION_TIMES = Histogram.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(MFA_SUBSYSTEM)
        .name("verification_code_generation_time")
        .buckets(MFA_CODE_GENERATION_TIME_BUCKETS)
        .help("Time taken to successfully create and persist a MFA verification code.")
        .register();

    /**
     * Declaring the status label means every observation must go through labels() with exactly one
     * value.
     */
    private static final Histogram MFA_CODE_VALIDATION_TIMES = Histogram.build()
        .namespace(APPIAN_NAMESPACE)
        .subsystem(MFA_SUBSYSTEM)
        .name("verification_code_validation_time")
        .labelNames("status")
        .buckets(MFA_CODE_VALIDATION_TIME_BUCKETS)
        .help("Time taken to successfully validate a MFA verification code.")
        .register();

    public static void logVerificationCodeGenerationAndPersistTime(long timeInMillis) {
        MFA_CODE_GENERATION_TIMES.observe(timeInMillis);
    }

    public static void logVerificationCodeValidationTimeForSuccess(long timeInMillis) {
        // Each distinct label value gets its own child series.
        MFA_CODE_VALIDATION_TIMES.labels("success").observe(timeInMillis);
    }

    public static void logVerificationCodeValidationTimeForFailure(long timeInMillis) {
        MFA_CODE_VALIDATION_TIMES.labels("failure").observe(timeInMillis);
    }
}
