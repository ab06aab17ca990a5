/*
 * Plain JUnit tests of the rules for starting and keeping a VPN connection: transport choice,
 * startup and tunnel verification, health retries, UDP fallback, engine cleanup, pending
 * connections, control-network choice, the disclosure version and the region catalog. Lambdas
 * supply the probes, pauses and guards, so each case records what was called and asserts the
 * result or the exception thrown. The tests also check how interrupts are passed on, clearing the
 * flag afterwards so it does not leak into later tests.
 */
package com.sollevio.mobile;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Test;

public class ConnectionRulesTest {
    /**
     * A guard that never refuses, for verifications where the guard is not under test.
     */
    private static final StartupVerification.Guard OPEN = () -> { };

    @Test
    public void connectAttemptPicksTransportAndVerifiesTunnel() throws Exception {
        ConnectionMode mode = ConnectionMode.from("smart");
        // Auto in smart mode with UDP available still picks tcp.
        String transport = TransportSelection.candidateMode("auto", mode, true);
        assertEquals("tcp", transport);
        assertTrue(TransportSelection.accepts(transport, "xray-reality"));
        assertTrue(VpnOwnerRoutePolicy.excludeOwner("xray-reality"));
        List<String> endpoints = new ArrayList<>();
        // The gate's check is a no-op and the pause callback fails the test, so the tunnel probe
        // must succeed on its first endpoint, returning 42 bytes.
        long bytes = new VerificationGate().run(() -> { }, () -> StartupVerification.verify(OPEN,
                () -> TunnelVerification.verify(endpoint -> { endpoints.add(endpoint); return 42; }),
                ms -> fail("no pause")));
        assertEquals(42, bytes);
        assertEquals(List.of("https://www.gstatic.com/generate_204"), endpoints);
    }

    @Test
    public void transportRulesRejectUnknownNamesModesAndUnavailableUdp() {
        assertEquals(ConnectionMode.INVALID, ConnectionMode.from(null));
        assertFalse(TransportSelection.admissible("quic", ConnectionMode.GLOBAL, true));
        // Both a null and an INVALID mode make any transport inadmissible.
        assertFalse(TransportSelection.admissible("tcp", null, true));
        assertFalse(TransportSelection.admissible("tcp", ConnectionMode.INVALID, true));
        assertEquals("udp", TransportSelection.admittedCandidateMode("udp", ConnectionMode.GLOBAL, true));
        // Without UDP available, udp is not admitted and null comes back.
        assertNull(TransportSelection.admittedCandidateMode("udp", ConnectionMode.GLOBAL, false));
        assertThrows(IllegalArgumentException.class,
                () -> TransportSelection.candidateMode("auto", ConnectionMode.INVALID, true));
        assertTrue(TransportSelection.accepts("udp", "openvpn"));
        assertFalse(TransportSelection.accepts("tcp", "openvpn"));
        // Owner-route exclusion applies to xray-reality; openvpn throws instead.
        assertThrows(IllegalArgumentException.class, () -> VpnOwnerRoutePolicy.excludeOwner("openvpn"));
    }

    @Test
    public void udpFallbackOnlyBeforeItSettles() {
        // A TCP retry is allowed while checking with one prior attempt, but not with two attempts
        // or once connected.
        assertTrue(UdpPreferredFallback.tcpRetryEligible("udp", "tcp", "checking", true, false, 1));
        assertFalse(UdpPreferredFallback.tcpRetryEligible("udp", "tcp", "checking", true, false, 2));
        assertFalse(UdpPreferredFallback.tcpRetryEligible("udp", "tcp", "connected", true, false, 0));
        ConnectionMode smart = ConnectionMode.SMART;
        assertTrue(UdpPreferredFallback.eligible("udp", smart, "udp", "connected", false, false, false));
        // Fallback is refused once the first boolean flag is set, and in the verifying phase with
        // the second one set.
        assertFalse(UdpPreferredFallback.eligible("udp", smart, "udp", "connected", true, false, false));
        assertFalse(UdpPreferredFallback.eligible("udp", smart, "udp", "verifying", false, true, false));
        // 408 and 503 count as transient; 429 does not.
        assertTrue(UdpPreferredFallback.transientHttpFailure(408));
        assertTrue(UdpPreferredFallback.transientHttpFailure(503));
        assertFalse(UdpPreferredFallback.transientHttpFailure(429));
    }

    @Test
    public void healthStopsOnFinalClientErrorOrThirdFailure() {
        ConnectionHealth health = new ConnectionHealth();
        // The check interval starts at 30 s and drops to 10 s once a 429 is being retried.
        assertEquals(30_000L, health.intervalMs());
        // A 403 is final: no retry and no recheck.
        assertFalse(health.retry(new GvApi.ApiException(403, "forbidden")));
        assertFalse(health.rechecking());
        assertTrue(health.retry(new GvApi.ApiException(429, "slow down")));
        assertEquals(10_000L, health.intervalMs());
        assertTrue(health.retry(new IOException("reset")));
        // After 429 and an IOException are retried, the following 500 is refused; success resets
        // the count, so the next 408 is retried.
        assertFalse(health.retry(new GvApi.ApiException(500, "down")));
        health.success();
        assertTrue(health.retry(new GvApi.ApiException(408, "timeout")));
    }

    @Test
    public void startupVerificationRetriesOneTransientFailure() throws Exception {
        int[] guards = {0};
        List<Long> pauses = new ArrayList<>();
        List<Exception> failures = new ArrayList<>(List.of(new SocketTimeoutException()));
        // One timeout is retried after a single 500 ms pause, then 7 is returned; the guard is
        // called 4 times in all.
        long expiry = StartupVerification.verify(() -> guards[0]++, () -> {
            if (!failures.isEmpty()) throw failures.remove(0);
            return 7L;
        }, pauses::add);
        assertEquals(7L, expiry);
        assertEquals(4, guards[0]);
        assertEquals(List.of(500L), pauses);

        SocketTimeoutException second = new SocketTimeoutException("again");
        failures.addAll(List.of(new SocketTimeoutException(), second));
        // Two timeouts in a row use up the one retry, and the second exception is rethrown as the
        // same object.
        assertSame(second, assertThrows(SocketTimeoutException.class,
                () -> StartupVerification.verify(OPEN, () -> { throw failures.remove(0); }, ms -> { })));
        // Peer verification failures are never retried.
        assertThrows(SSLPeerUnverifiedException.class, () -> StartupVerification.verify(OPEN,
                () -> { throw new SSLPeerUnverifiedException("peer"); }, ms -> fail("no retry")));
        // A negative result is refused with IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> StartupVerification.verify(OPEN, () -> -1L, ms -> fail("no retry")));
        // An interrupt during a transient failure surfaces as InterruptedException and keeps the
        // flag set; Thread.interrupted then checks and clears it.
        assertThrows(InterruptedException.class, () -> StartupVerification.verify(OPEN, () -> {
            Thread.currentThread().interrupt();
            throw new SocketTimeoutException();
        }, ms -> { }));
        assertTrue(Thread.interrupted());
    }

    @Test
    public void transientFailureReadsTheWholeCauseChain() {
        // A timeout anywhere in the cause chain or a reset message counts as transient, a
        // certificate or hostname cause overrides that, and a null message is not transient.
        assertTrue(StartupVerification.transientFailure(new IOException("x", new SocketTimeoutException())));
        assertTrue(StartupVerification.transientFailure(new IOException("Connection reset by peer")));
        assertFalse(StartupVerification.transientFailure(
                new IOException("timeout", new CertificateException())));
        assertFalse(StartupVerification.transientFailure(new IOException("timed out", new IOException("Hostname x"))));
        assertFalse(StartupVerification.transientFailure(new IOException((String) null)));
    }

    @Test
    public void tunnelVerificationTriesEachEndpointInTurn() throws Exception {
        List<String> seen = new ArrayList<>();
        assertEquals(9L, TunnelVerification.verify(endpoint -> {
            seen.add(endpoint);
            // The first endpoint's -1 sends verification on to the second, which returns 9.
            return seen.size() == 1 ? -1L : 9L;
        }));
        assertEquals("https://www.cloudflare.com/cdn-cgi/trace", seen.get(1));
        IOException last = new IOException("last");
        List<Exception> errors = new ArrayList<>(List.of(new IOException("first"), last));
        // When every endpoint throws, the last exception is the one rethrown.
        assertSame(last, assertThrows(IOException.class,
                () -> TunnelVerification.verify(endpoint -> { throw errors.remove(0); })));
        seen.clear();
        // An interrupt stops the loop at the first endpoint without trying the others.
        assertThrows(InterruptedException.class, () -> TunnelVerification.verify(endpoint -> {
            seen.add(endpoint);
            throw new InterruptedException();
        }));
        assertTrue(Thread.interrupted());
        assertEquals(1, seen.size());
    }

    @Test
    public void gateSkipsCancelledCheckAndReleasesLock() throws Exception {
        VerificationGate gate = new VerificationGate();
        // A failing check is passed on and the body never runs.
        assertThrows(IllegalStateException.class, () -> gate.run(
                () -> { throw new IllegalStateException("cancelled"); }, () -> { throw new AssertionError("ran"); }));
        // A second thread must get through the gate within 5 s, which shows the earlier failure
        // released the lock.
        Thread other = new Thread(() -> {
            try {
                gate.run(() -> { }, () -> 1);
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
        other.start();
        other.join(5_000);
        assertFalse(other.isAlive());
        // Entering with the thread already interrupted throws InterruptedException and leaves the
        // flag cleared.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, () -> gate.run(() -> { }, () -> 1));
        assertFalse(Thread.interrupted());
    }

    @Test
    public void cleanupGateTracksEachEngineByIdentity() {
        EngineCleanupGate gate = new EngineCleanupGate();
        gate.requireClear();
        // new String gives two equal but distinct objects; the gate tracks each one by identity,
        // so releasing one leaves the other blocking requireClear.
        String first = new String("engine");
        String second = new String("engine");
        gate.failed(first);
        gate.failed(second);
        gate.released(first);
        assertThrows(IllegalStateException.class, gate::requireClear);
        gate.released(second);
        gate.requireClear();
        assertThrows(IllegalArgumentException.class, () -> gate.failed(null));
    }

    @Test
    public void pendingConnectionIsTakenOnceWithinItsWait() {
        PendingUserConnection pending = new PendingUserConnection();
        // Arming the same id and region twice, a take at 31,001 fails, while after switching to SG
        // at 20,000 a take at 50,000, exactly 30,000 ms later, succeeds once.
        pending.arm(1, "JP", 1_000);
        pending.arm(1, "JP", 20_000);
        assertFalse(pending.take(1, "JP", 31_001, true));
        pending.arm(1, "JP", 1_000);
        pending.arm(1, "SG", 20_000);
        assertTrue(pending.take(1, "SG", 50_000, true));
        assertFalse(pending.take(1, "SG", 50_000, true));
        // A take fails for another id, for a time before the arm, or when its last flag is false.
        pending.arm(2, "SG", 1_000);
        assertFalse(pending.take(1, "SG", 1_000, true));
        pending.arm(2, "SG", 1_000);
        assertFalse(pending.take(2, "SG", 999, true));
        pending.arm(2, "SG", 1_000);
        assertFalse(pending.take(2, "SG", 1_000, false));
        // An empty region is refused.
        assertThrows(IllegalArgumentException.class, () -> pending.arm(1, "", 0));
    }

    @Test
    public void controlNetworkMustBePhysicalInternet() throws Exception {
        List<String> physical = List.of("wifi", "cell");
        // A physical current network is used as it is; otherwise the list is scanned in order past
        // null and non-physical entries, so cell wins over the later wifi.
        assertEquals("wifi", PhysicalControlNetworkSelection.select("wifi", null, physical::contains));
        assertEquals("cell", PhysicalControlNetworkSelection.select("vpn",
                Arrays.asList(null, "vpn", "cell", "wifi"), physical::contains));
        // With no physical network the exception carries this exact message.
        assertEquals("No underlying internet network", assertThrows(SocketException.class,
                () -> PhysicalControlNetworkSelection.select(null, List.of("vpn"), physical::contains))
                .getMessage());
        // A null predicate is refused as well.
        assertThrows(SocketException.class, () -> PhysicalControlNetworkSelection.select("wifi", null, null));
        // requireCurrent passes for a physical network and throws for any other.
        PhysicalControlNetworkSelection.requireCurrent("cell", physical::contains);
        assertThrows(SocketException.class,
                () -> PhysicalControlNetworkSelection.requireCurrent("vpn", physical::contains));
    }

    @Test
    public void disclosureAndPlannedRegions() {
        // Only the current disclosure VERSION counts as accepted.
        assertTrue(VpnDisclosure.accepted(VpnDisclosure.VERSION));
        assertFalse(VpnDisclosure.accepted(1));
        // Routes JP, JP, US and XX give 56 planned regions that start with SG, leave out US and
        // cannot be changed.
        List<String> planned = RouteRegionCatalog.plannedAfter(List.of(new RouteCandidates.Route("JP"),
                new RouteCandidates.Route("JP"), new RouteCandidates.Route("US"),
                new RouteCandidates.Route("XX")));
        assertEquals(56, planned.size());
        assertEquals("SG", planned.get(0));
        assertFalse(planned.contains("US"));
        assertThrows(UnsupportedOperationException.class, () -> planned.add("JP"));
    }
}
