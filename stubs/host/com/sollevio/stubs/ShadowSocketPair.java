/*
 * Device stand-in for libcore's Linux.socketpair behind Os.socketpair, which is empty under
 * Robolectric: it makes a real socket pair. ShadowSocketClose closes what is made here. The rest is
 * Robolectric's ShadowLinux. Registered in robolectric.properties.
 */
package com.sollevio.stubs;

import android.os.Build;
import android.system.ErrnoException;

import java.io.FileDescriptor;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = Build.VERSION_CODES.O, isInAndroidSdk = false)
public class ShadowSocketPair extends ShadowLinux {
    static final Set<Integer> MADE = ConcurrentHashMap.newKeySet();

    @Implementation
    protected void socketpair(int domain, int type, int protocol, FileDescriptor first,
            FileDescriptor second) throws ErrnoException {
        int[] pair = Descriptors.socketpair(domain, type, protocol);
        MADE.add(pair[0]);
        MADE.add(pair[1]);
        Descriptors.set(first, pair[0]);
        Descriptors.set(second, pair[1]);
    }
}
