package com.sollevio.mobile;

/** Whether the native UDP path is available. */
final class UdpNativeSupport {
    private UdpNativeSupport() {}

    /**
     * This always reports that the native path is available.
     */
    static boolean available() {
        return true;
    }
}
