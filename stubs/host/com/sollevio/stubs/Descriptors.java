/*
 * Device stand-in: the few Linux descriptor calls (socketpair, dup, close) that Robolectric leaves
 * empty, made for real through the C library with JNA, and the int behind a java.io.FileDescriptor.
 * Used by the descriptor shadows in this package.
 */
package com.sollevio.stubs;

import android.system.ErrnoException;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

final class Descriptors {
    interface C extends Library {
        C LIBRARY = Native.load("c", C.class);

        int socketpair(int domain, int type, int protocol, int[] pair);

        int dup(int descriptor);

        int close(int descriptor);
    }

    private Descriptors() {
    }

    static int[] socketpair(int domain, int type, int protocol) throws ErrnoException {
        int[] pair = new int[2];
        check("socketpair", C.LIBRARY.socketpair(domain, type, protocol, pair));
        return pair;
    }

    static int dup(int descriptor) throws ErrnoException {
        return check("dup", C.LIBRARY.dup(descriptor));
    }

    static void close(int descriptor) throws ErrnoException {
        check("close", C.LIBRARY.close(descriptor));
    }

    static int number(FileDescriptor descriptor) {
        try {
            return fd().getInt(descriptor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static FileDescriptor set(FileDescriptor descriptor, int number) {
        try {
            fd().setInt(descriptor, number);
            return descriptor;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field fd() throws NoSuchFieldException {
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        return field;
    }

    private static int check(String call, int result) throws ErrnoException {
        if (result < 0) {
            throw new ErrnoException(call, Native.getLastError());
        }
        return result;
    }
}
