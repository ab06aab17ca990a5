/*
 * Stands in for the device's connection: Robolectric's active network is mobile data without
 * internet. On a phone it reaches the internet outside any VPN, so each ConnectivityManager finds
 * that network with NET_CAPABILITY_INTERNET and NET_CAPABILITY_NOT_VPN; a test may change them.
 * Registered for the whole run in src/test/resources/robolectric.properties.
 */
package com.sollevio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

@Implements(ConnectivityManager.class)
public class DeviceConnectivityShadow extends ShadowConnectivityManager {
    {
        NetworkCapabilities mobile = getNetworkCapabilities(
                ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE));
        if (mobile != null) {
            shadowOf(mobile).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(mobile).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        }
    }
}
