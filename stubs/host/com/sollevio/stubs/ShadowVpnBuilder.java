/*
 * Device stand-in for VpnService.Builder, which Robolectric can't run as a device does: the
 * String forms of addAddress, addRoute and addDnsServer parse the numeric address (the platform's
 * parser is missing from the JDK) and go on to the Builder's own InetAddress forms, and establish
 * opens a real tunnel descriptor: one end of a packet socket pair, the other end kept as the
 * device's side until the next establish or until dropTunnel. Registered in robolectric.properties.
 */
package com.sollevio.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static int device = -1;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        synchronized (ShadowVpnBuilder.class) {
            try {
                int[] pair = Descriptors.socketpair(OsConstants.AF_UNIX, OsConstants.SOCK_SEQPACKET, 0);
                dropTunnel();
                device = pair[1];
                return ShadowDescriptor.adopt(pair[0]);
            } catch (ErrnoException e) {
                return null;
            }
        }
    }

    /** The device takes the tunnel down, as when its interface goes away. */
    public static synchronized void dropTunnel() throws ErrnoException {
        if (device >= 0) {
            Descriptors.close(device);
            device = -1;
        }
    }

    private static InetAddress numeric(String address) {
        if (!address.matches("[0-9.]+|[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
