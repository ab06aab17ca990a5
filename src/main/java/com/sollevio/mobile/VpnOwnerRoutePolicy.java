package com.sollevio.mobile;

/** Decides whether the application itself is excluded from the tunnel route. */
final class VpnOwnerRoutePolicy {
    private VpnOwnerRoutePolicy() {}

    /** Exclusion is required for the known tunnel transport; any other transport is rejected. */
    static boolean excludeOwner(String transport) {
        // Any other transport throws rather than returning false.
        if ("xray-reality".equals(transport)) return true;
        throw new IllegalArgumentException("KNOWN_TUNNEL_TRANSPORT_REQUIRED");
    }
}
