/*
 * Exercises OpenVpnPacketPair, which returns a tunnel descriptor number whose other end is handed
 * to a CoreController, and OpenVpnRuntime, which builds that tunnel through a VpnService. The
 * tests check four things: a second establish without close is refused, and close makes writes to
 * the old descriptor fail; a zero handle from the core counts as a failed attach; teardown leaves
 * the runtime able to build a full tunnel again.
 */
package com.sollevio.mobile;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;

import libv2ray.CoreController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnPacketPairTest {
    /**
     * Writes one four-byte packet that starts like an IPv4 header (0x45, total length 20). fromFd
     * works on a duplicate, so closing the copy here leaves the tunnel number itself open for the
     * rest of the test.
     */
    private static void send(int tunnel) throws IOException {
        try (ParcelFileDescriptor copy = ParcelFileDescriptor.fromFd(tunnel)) {
            new FileOutputStream(copy.getFileDescriptor()).write(new byte[] {0x45, 0, 0, 20});
        }
    }

    @Test
    public void attachRefusesSecondAttachAndCloseDetaches() throws Exception {
        OpenVpnPacketPair pair = new OpenVpnPacketPair(new CoreController());
        int tunnel = pair.establish("10.8.0.2", 1400);
        // The core holds the other end, so a packet goes through.
        send(tunnel);
        // A second establish while the first attach is still held must throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> pair.establish("10.8.0.2", 1400));

        pair.close();
        // Once closed, a write through the old number fails, so close released the descriptor;
        // establishing again then yields a fresh non-negative number.
        assertThrows(IOException.class, () -> send(tunnel));
        assertTrue(pair.establish("10.8.0.2", 1400) >= 0);
        pair.close();
    }

    @Test
    public void zeroHandleIsAFailedAttach() {
        // A core whose attach returns handle 0 must make establish throw, so zero is read as
        // failure and never as a usable handle.
        OpenVpnPacketPair pair = new OpenVpnPacketPair(new CoreController() {
            @Override
            public long attachOpenVpnPacketStack(String address, int mtu, int fd) {
                return 0;
            }
        });
        assertThrows(IllegalStateException.class, () -> pair.establish("10.8.0.2", 1400));
    }

    @Test
    public void reconnectRebuildsThePacketTunnel() {
        VpnService service = Robolectric.buildService(VpnService.class).create().get();
        OpenVpnRuntime runtime = new OpenVpnRuntime(service, new OpenVpnRuntime.Owner() {
            @Override
            public boolean current() {
                return true;
            }

            @Override
            public void adopt(ParcelFileDescriptor descriptor) {}
        }, new OpenVpnPacketPair(new CoreController()));
        // Two full rounds: teardown must leave the runtime able to create, address, set DNS on and
        // establish the tunnel again.
        for (int attempt = 0; attempt < 2; attempt++) {
            assertTrue(runtime.newTunnel() && runtime.address("10.8.0.2", 24) && runtime.dns("10.8.0.1"));
            assertTrue(runtime.establish() >= 0);
            runtime.teardown();
        }
    }
}
