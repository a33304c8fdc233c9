/*
 * Tracks, per thread, the audit location that code is running under, so audit logging can read it
 * through getCurrentLocation. callWithLocation and runWithLocation apply the same push-and-restore
 * logic over one ThreadLocal; they differ only in whether the body returns a value. The Location
 * enum supplies the fixed locations, each with a display name and its log and nest flags.
 */
package com.torneno.security.changelog;

import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Keeps track of the current audit location per thread; there is no location until one is set. A new location replaces the
 * current one only if there is none or the current one allows nesting; otherwise the current location is kept. When a call
 * completes, the previous location is restored.
 */
public final class AuditLogLocationService {

    /**
     * Holds null when no location is set. Because it is static, every caller on the same thread
     * shares it, so nested calls see each other's locations.
     */
    private static final ThreadLocal<AuditLocation> auditLocationThreadLocal = new ThreadLocal<>();

    private AuditLogLocationService() {}

    public static <T> T callWithLocation(AuditLocation auditLocation, Callable<T> callable) throws Exception {
        AuditLocation currentLocation = auditLocationThreadLocal.get();
        // Example: inside IMPORT, which nests, a call with IMPORT_CREATE switches the location to
        // IMPORT_CREATE. Inside IMPORT_CREATE, which does not nest, a further OBJECT_UPDATE call
        // still runs, but the location stays IMPORT_CREATE.
        if (currentLocation == null || currentLocation.shouldNest()) {
            auditLocationThreadLocal.set(auditLocation);
            try {
                return callable.call();
            } finally {
                // Restoring in finally puts back the outer location, or null at top level, even
                // when the body throws. This keeps a location from leaking onto later work on the
                // same thread.
                auditLocationThreadLocal.set(currentLocation);
            }
        } else {
            return callable.call();
        }
    }

    public static void runWithLocation(AuditLocation auditLocation, RunnableWithException runnable) throws Exception {
        AuditLocation currentLocation = auditLocationThreadLocal.get();
        if (currentLocation == null || currentLocation.shouldNest()) {
            auditLocationThreadLocal.set(auditLocation);
            try {
                runnable.run();
            } finally {
                auditLocationThreadLocal.set(currentLocation);
            }
        } else {
            runnable.run();
        }
    }

    public static Optional<AuditLocation> getCurrentLocation() {
        return Optional.ofNullable(auditLocationThreadLocal.get());
    }

    public enum Location implements AuditLocation {

        ADMIN_CONSOLE("Admin Console", true, true),
        CONFIGURATION_LOADER("System", false, false),
        DEFAULT("", true, true),
        FILE_UPLOAD("", false, false),
        IMPORT("Import", true, true),
        IMPORT_CREATE("Import", false, false),
        IMPORT_INCOMPLETE("Import", false, false),
        OBJECT_CREATION("", false, true),
        OBJECT_UPDATE("", true, false);

        private final String name;
        private final boolean shouldLog;
        private final boolean shouldNest;

        Location(String name, boolean shouldLog, boolean shouldNest) {
            this.name = name;
            this.shouldLog = shouldLog;
            this.shouldNest = shouldNest;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public boolean shouldLog() {
            return this.shouldLog;
        }

        @Override
        public boolean shouldNest() {
            return this.shouldNest;
        }
    }

    public interface RunnableWithException {
        void run() throws Exception;
    }

}
