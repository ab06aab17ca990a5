/*
 * Decides which transport mode a connection attempt may use: "auto" maps to "tcp", and "udp" is
 * admitted only when native UDP support is present.
 */
package com.sollevio.mobile;

final class TransportSelection {
    static boolean valid(String value) {
        return "auto".equals(value) || "tcp".equals(value) || "udp".equals(value);
    }

    static boolean admissible(String transport, ConnectionMode mode) {
        return admissible(transport, mode, UdpNativeSupport.available());
    }

    /**
     * Rejects unknown transport names and a null or invalid mode; after that, only "udp" depends
     * on udpAvailable.
     */
    static boolean admissible(String transport, ConnectionMode mode, boolean udpAvailable) {
        if (!valid(transport) || mode == null || !mode.valid()) return false;
        return !"udp".equals(transport) || udpAvailable;
    }

    /**
     * UDP counts as available only when it is both requested and natively supported. Example:
     * "auto" yields "tcp", and "udp" with udpRequested false yields null.
     */
    static String admittedCandidateMode(String transport, ConnectionMode mode, boolean udpRequested) {
        return admissible(transport, mode, udpRequested && UdpNativeSupport.available())
                ? ("udp".equals(transport) ? "udp" : "tcp")
                : null;
    }

    /**
     * Works like admittedCandidateMode, but throws instead of returning null.
     */
    static String candidateMode(String transport, ConnectionMode mode, boolean udpRequested) {
        String admitted = admittedCandidateMode(transport, mode, udpRequested);
        if (admitted == null) throw new IllegalArgumentException("INVALID_TRANSPORT_SELECTION");
        return admitted;
    }

    static String discoveryCandidateMode(boolean privacy, String protection, ConnectionMode mode, boolean udpRequested) {
        return "tcp";
    }

    static String forModeAction(String action, ConnectionMode mode) { return action; }
    static ConnectionMode forProtocolAction(String action, ConnectionMode currentMode) {
        return currentMode;
    }
    static boolean shouldFallback(String protection, ConnectionMode mode, String requestedMode, boolean fallbackRequested) {
        return false;
    }
    /**
     * Pairs "tcp" with xray-reality and "udp" with openvpn, the latter only when native UDP is
     * available.
     */
    static boolean accepts(String mode, String protocol) {
        return ("tcp".equals(mode) && "xray-reality".equals(protocol))
                || (UdpNativeSupport.available() && "udp".equals(mode)
                && "openvpn".equals(protocol));
    }

    private TransportSelection() {}
}
