package com.sollevio.mobile;

/** Decides when a UDP attempt may fall back to TCP. */
final class UdpPreferredFallback {
    private UdpPreferredFallback() {}

    /** Whether an early UDP attempt may be retried over TCP. */
    static boolean tcpRetryEligible(String chosenTransport, String fixedTransport, String phase,
            boolean configured, boolean stopped, int attempts) {
        // Allows at most two retries (attempts 0 and 1), and only before the connection is
        // established.
        return "udp".equals(chosenTransport) && "tcp".equals(fixedTransport) && configured
                && !stopped && attempts >= 0 && attempts < 2
                && ("checking".equals(phase) || "selecting".equals(phase)
                        || "provisioning".equals(phase) || "starting".equals(phase)
                        || "verifying".equals(phase));
    }

    /** True while the active UDP attempt may still be replaced. */
    static boolean eligible(String preferred, ConnectionMode fixed, String active, String phase,
            boolean retried, boolean activatesVpn, boolean stopped) {
        // Unlike the TCP retry, this also allows the connected phase, but only once and never
        // while the attempt activates the VPN.
        return "udp".equals(preferred) && fixed != null && fixed.valid() && "udp".equals(active)
                && !retried && !activatesVpn && !stopped && (
                "selecting".equals(phase) || "provisioning".equals(phase)
                        || "starting".equals(phase) || "verifying".equals(phase)
                        || "connected".equals(phase));
    }

    /** True for a request timeout or a server error. */
    static boolean transientHttpFailure(int code) {
        // 408 and 500 to 599 count as transient; 4xx other than 408 does not.
        return code == 408 || code >= 500 && code < 600;
    }
}
