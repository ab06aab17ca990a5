package com.sollevio.mobile;

final class ConnectionFaultInjection {
    private ConnectionFaultInjection() {}

    /**
     * Hook point before verification; empty here.
     */
    static void beforeVerification(final String parkingProfileId) {
        // Intentionally a no-op in this build.
    }
}
