package com.sollevio.mobile;

/** Version of the VPN disclosure that must have been accepted. */
final class VpnDisclosure {
    static final int VERSION = 2;
    private VpnDisclosure() {}
    /**
     * Only an exact match counts, so accepting an older version requires accepting again.
     */
    static boolean accepted(int version) { return version == VERSION; }
}
