/*
 * Stands in for the device's network stack: Robolectric's Network resolves names through a
 * platform call the JVM lacks (InetAddress.getAllByNameOnNet). This one resolves them through the
 * JDK, which reads -Djdk.net.hosts.file, so the app's host names reach the stand-in server.
 * Registered for the whole run in src/test/resources/robolectric.properties.
 */
package com.sollevio.stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class DeviceNetworkShadow extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
