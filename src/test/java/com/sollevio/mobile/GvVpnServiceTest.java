/*
 * Drives GvVpnService through Robolectric with intents for connecting, stopping and the system's
 * always-on start, watching the static GvVpnService.status phase that the service changes from
 * other threads. Tests poll that phase, read the private tunnel and runtime fields by reflection,
 * and check that the service stops itself once a session ends. A failed start is checked against
 * the process-wide FixedStartFaultRecord, the GvConnectionFault log and the dump output.
 */
package com.sollevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import com.sollevio.stubs.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class GvVpnServiceTest {
    /**
     * A client profile with a remote, address, route, DNS and MTU; MainActivityTest also shares it
     * as ACTION_SEND text.
     */
    static final String PROFILE = "client\ndev tun\nremote vpn.example 1194 udp\n"
            + "ifconfig 10.8.0.2 255.255.255.0\nroute 10.9.0.0 255.255.0.0\n"
            + "dhcp-option DNS 10.8.0.1\ntun-mtu 1400\n";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void idle() {
        // status is static and outlives a test, so each test starts from idle.
        GvVpnService.status = new GvVpnService.Snapshot("idle");
    }

    private static GvVpnService start(String action, String profile) {
        Intent intent = new Intent(action).putExtra("profile", profile);
        // create() then startCommand with start id 1, as the first delivery of this intent.
        return Robolectric.buildService(GvVpnService.class, intent).create().startCommand(0, 1).get();
    }

    private static void await(String phase) throws InterruptedException {
        // Polls up to 500 times 20 ms, about 10 s, since the phase changes off the test thread.
        for (int i = 0; i < 500 && !phase.equals(GvVpnService.status.phase); i++) {
            Thread.sleep(20);
        }
        assertEquals(phase, GvVpnService.status.phase);
    }

    /** The service stopped itself, and the system destroys it: the status rests at idle. */
    static void restsIdleOnceGone(GvVpnService service) throws InterruptedException {
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // onDestroy is called by hand, as the system would after the stop; only then must the
        // phase be idle.
        service.onDestroy();
        assertEquals("idle", GvVpnService.status.phase);
    }

    @Test
    public void connectAdoptsTunnelStopEndsEngineAndAlwaysOnReconnects() throws Exception {
        GvVpnService service = start("com.sollevio.mobile.CONNECT", PROFILE);
        await("connected");
        ParcelFileDescriptor tunnel = ReflectionHelpers.getField(service, "tunnel");
        assertTrue(tunnel.getFd() >= 0);
        OpenVpnRuntime engine = ReflectionHelpers.getField(service, "runtime");

        // STOP goes to the same instance with start id 2.
        service.onStartCommand(new Intent("com.sollevio.mobile.STOP"), 0, 2);
        await("idle");
        // The engine has already ended by the time the phase reads idle, so a zero wait succeeds.
        assertTrue(engine.awaitStopped(0));
        assertNull(ReflectionHelpers.getField(service, "tunnel"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The system's always-on start carries no profile: the kept one connects.
        service = start("android.net.VpnService", null);
        await("connected");
        // onRevoke, the platform's call when VPN permission is taken away, also ends at idle.
        service.onRevoke();
        await("idle");
    }

    @Test
    public void engineEndingByItselfDisconnects() throws Exception {
        GvVpnService service = start("com.sollevio.mobile.CONNECT", PROFILE);
        await("connected");
        // Closing the tunnel through the builder shadow ends the engine without a STOP, which
        // leaves the phase at disconnected rather than idle until the service is destroyed.
        ShadowVpnBuilder.dropTunnel();
        await("disconnected");
        assertNull(ReflectionHelpers.getField(service, "tunnel"));
        assertFalse(service.current());
        restsIdleOnceGone(service);
    }

    @Test
    public void profileWithoutRemoteEndsInErrorWithFaultRecordedAndDumped() throws Exception {
        // Without a remote line the start fails with IllegalStateException in the starting stage.
        GvVpnService service = start("com.sollevio.mobile.CONNECT", "client\ndev tun\n");
        await("error");
        // PROCESS is the shared record the service writes its start fault to.
        FixedStartFaultRecord.Value fault = FixedStartFaultRecord.PROCESS.snapshot();
        assertEquals(FixedConnectionFaultCategory.stage("starting"), fault.stage());
        assertEquals(FixedConnectionFaultCategory.kind(new IllegalStateException()), fault.code());
        assertTrue(ShadowLog.getLogsForTag("GvConnectionFault").stream().anyMatch(log ->
                log.msg.equals("stage=starting error=IllegalStateException reasons=")));

        StringWriter dumped = new StringWriter();
        service.dump(null, new PrintWriter(dumped, true),
                new String[] {FixedStartFaultRecord.DUMP_ARGUMENT});
        // The dump prints the codes, stage 1 and code 16, followed by the same epoch time the
        // snapshot holds.
        assertTrue(dumped.toString().startsWith("stage=1 code=16 at=" + fault.epochMillis()));
        StringWriter other = new StringWriter();
        // Any other dump argument prints no fault line.
        service.dump(null, new PrintWriter(other, true), new String[] {"other"});
        assertFalse(other.toString().contains("code="));
        restsIdleOnceGone(service);
    }

    @Test
    public void afterSignOutNoKeptProfileAndStartStaysIdle() {
        BackgroundVpnState kept = new BackgroundVpnState(context);
        kept.save(PROFILE);
        // Clearing the session also drops the kept profile.
        new SecureSession(context).clear();
        assertNull(kept.profile());

        GvVpnService service = start("android.net.VpnService", null);
        // Checked at once, with no waiting: with no profile the start stays idle and stops itself.
        assertEquals("idle", GvVpnService.status.phase);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
