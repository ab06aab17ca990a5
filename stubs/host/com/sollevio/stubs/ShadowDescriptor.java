/*
 * Device stand-in for ParcelFileDescriptor over a real Linux descriptor, which Robolectric lacks
 * (its own shadow wraps files only, and detachFd fails on the JDK's FileDescriptor): dup, fromFd,
 * getFd, getFileDescriptor, detachFd and close work on the descriptor itself. Other
 * ParcelFileDescriptors keep Robolectric's behaviour. Registered in robolectric.properties.
 */
package com.sollevio.stubs;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDescriptor extends ShadowParcelFileDescriptor {
    private FileDescriptor descriptor;

    /** A ParcelFileDescriptor that owns the given descriptor. */
    static ParcelFileDescriptor adopt(int number) {
        ParcelFileDescriptor result = new ParcelFileDescriptor(new FileDescriptor());
        ShadowDescriptor shadow = Shadow.extract(result);
        shadow.descriptor = Descriptors.set(new FileDescriptor(), number);
        return result;
    }

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor original) throws IOException {
        return fromFd(Descriptors.number(original));
    }

    @Implementation
    protected static ParcelFileDescriptor fromFd(int number) throws IOException {
        try {
            return adopt(Descriptors.dup(number));
        } catch (ErrnoException e) {
            throw e.rethrowAsIOException();
        }
    }

    @Override
    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor != null ? descriptor : super.getFileDescriptor();
    }

    @Override
    @Implementation
    protected int getFd() {
        return descriptor != null ? Descriptors.number(descriptor) : super.getFd();
    }

    /** The caller owns the descriptor from here; this object no longer closes it. */
    @Implementation
    protected int detachFd() {
        int number = Descriptors.number(descriptor);
        Descriptors.set(descriptor, -1);
        try {
            super.close();
        } catch (IOException ignored) {
        }
        return number;
    }

    /** Closes the descriptor; the rest of closing is Robolectric's. */
    @Override
    @Implementation
    protected void close() throws IOException {
        if (descriptor == null) {
            super.close();
            return;
        }
        int number = Descriptors.number(descriptor);
        if (number < 0) {
            return;
        }
        Descriptors.set(descriptor, -1);
        super.close();
        try {
            Descriptors.close(number);
        } catch (ErrnoException e) {
            throw e.rethrowAsIOException();
        }
    }
}
