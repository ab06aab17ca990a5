/*
 * Device stand-in for Os.close, which Robolectric's BlockGuardOs shadow leaves empty: the
 * descriptors ShadowSocketPair made are closed for real; any other stays as Robolectric leaves it.
 * Registered in robolectric.properties.
 */
package com.sollevio.stubs;

import android.system.ErrnoException;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBlockGuardOs;

@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
public class ShadowSocketClose extends ShadowBlockGuardOs {
    @Override
    @Implementation
    protected void close(FileDescriptor descriptor) throws ErrnoException {
        int number = Descriptors.number(descriptor);
        if (ShadowSocketPair.MADE.remove(number)) {
            Descriptors.set(descriptor, -1);
            Descriptors.close(number);
        }
    }
}
