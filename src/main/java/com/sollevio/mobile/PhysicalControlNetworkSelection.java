/*
 * Picks a network that a caller-supplied predicate accepts as physical internet, and rechecks a
 * chosen network later. It is generic over the network type, and both methods report failure as
 * SocketException.
 */
package com.sollevio.mobile;

import java.net.SocketException;
import java.util.function.Predicate;

final class PhysicalControlNetworkSelection {

    /**
     * Tries the preferred network first, then each non-null fallback in iteration order, returning
     * the first one the predicate accepts. It throws if none passes or no predicate is given.
     */
    static <N> N select(N preferred, Iterable<N> fallbacks, Predicate<N> physicalInternet)
            throws SocketException {
        if (physicalInternet == null) {
            throw new SocketException("No network eligibility check");
        }
        if (preferred != null && physicalInternet.test(preferred)) {
            return preferred;
        }
        if (fallbacks != null) {
            for (N network : fallbacks) {
                if (network != null && physicalInternet.test(network)) {
                    return network;
                }
            }
        }
        throw new SocketException("No underlying internet network");
    }

    /**
     * Throws when the candidate is null, no predicate is given, or the candidate no longer passes.
     * This lets a caller confirm that the network picked before a DNS lookup is still eligible
     * after it.
     */
    static <N> void requireCurrent(N candidate, Predicate<N> physicalInternet)
            throws SocketException {
        if (candidate == null || physicalInternet == null || !physicalInternet.test(candidate)) {
            throw new SocketException("Underlying network changed during DNS");
        }
    }

    private PhysicalControlNetworkSelection() {}
}
