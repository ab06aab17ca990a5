/*
 * Runs one native VPN client per instance. start creates a native handle and hands it to a worker
 * thread that blocks in nativeRun. When nativeRun returns or throws, the worker destroys the
 * handle, opens the done latch and reports a reason through Callbacks.stopped. The methods that
 * touch the handle are synchronized on the session, so the worker's destroy-and-zero step cannot
 * interleave with requestStop or traffic. An instance is single-use: once start or requestStop has
 * been called, a later start throws.
 */
package com.sollevio.mobile;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class OpenVpnSession {

    interface Callbacks {

        boolean protect(int socket);

        int establish();

        boolean address(String address, int prefix);

        boolean route(String destination, int prefix);

        boolean excludeRoute(String destination, int prefix);

        boolean dns(String dns);

        boolean searchDomain(String domain);

        boolean mtu(int mtu);

        boolean newTunnel();

        void teardown();

        void event(String name, boolean alertsEnabled, boolean alertsDegraded);

        void traffic(long bytesIn, long bytesOut);

        void stopped(String reason);
    }

    private final Callbacks callbacks;

    /**
     * Opened exactly once on every stop path: a failed create, a failed thread start, the end of
     * the worker, or requestStop before any start; awaitStopped waits on it.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    private Thread worker;

    /**
     * Zero means there is no live native client, either not yet created or already destroyed.
     */
    private long handle;

    private boolean started;

    private boolean stopRequested;

    OpenVpnSession(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Sets started before calling nativeCreate, so a failed create still leaves the session used.
     * A zero handle opens the latch before throwing, so awaitStopped callers are not left waiting.
     */
    synchronized void start(String profile) {
        if (started || stopRequested) {
            throw new IllegalStateException("Session already used");
        }
        if (profile == null || profile.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing profile");
        }
        started = true;
        long created = nativeCreate(callbacks);
        handle = created;
        if (created == 0) {
            done.countDown();
            throw new IllegalStateException("Native client creation failed");
        }
        Thread next = new Thread(() -> {
            String reason;
            try {
                reason = nativeRun(created, profile);
            } catch (Throwable error) {
                // Destroys and zeroes under the session lock, so a concurrent requestStop or
                // traffic either sees the live handle or sees zero, never a freed one.
                synchronized (OpenVpnSession.this) {
                    nativeDestroy(created);
                    handle = 0;
                }
                // The latch opens before stopped runs, so a callback that waits for the session
                // does not block on itself.
                done.countDown();
                callbacks.stopped("NATIVE_FAILURE");
                throw error;
            }
            synchronized (OpenVpnSession.this) {
                nativeDestroy(created);
                handle = 0;
            }
            done.countDown();
            callbacks.stopped(reason);
        }, "gv-openvpn");
        worker = next;
        try {
            next.start();
        } catch (RuntimeException | Error error) {
            // The thread never ran, so this path releases the native client and opens the latch
            // itself.
            nativeDestroy(created);
            handle = 0;
            done.countDown();
            throw error;
        }
    }

    /**
     * With a live handle the native run is asked to stop, and the worker opens the latch when it
     * returns. If start was never called, nothing else will open the latch, so it is opened here.
     * After a start whose handle is already zero, a failure path or the worker has handled the
     * latch.
     */
    synchronized void requestStop() {
        stopRequested = true;
        if (handle != 0) {
            nativeStop(handle);
        } else if (!started) {
            done.countDown();
        }
    }

    boolean awaitStopped(long timeoutMilliseconds) throws InterruptedException {
        // The latch opens only after nativeRun returns on the worker, so waiting from that thread
        // would only end at the timeout.
        if (Thread.currentThread() == worker) {
            throw new IllegalStateException("Cannot join native callback thread");
        }
        return done.await(timeoutMilliseconds, TimeUnit.MILLISECONDS);
    }

    synchronized long[] traffic() {
        // Reports zero in and out when no native client is live; otherwise the native array is
        // returned as is.
        return handle == 0 ? new long[] {0, 0} : nativeStats(handle);
    }

    private static native long nativeCreate(Callbacks callbacks);

    private static native void nativeStop(long handle);

    private static native void nativeDestroy(long handle);

    private static native String nativeRun(long handle, String profile);

    private static native long[] nativeStats(long handle);

    static {
        System.loadLibrary("gvopenvpn");
    }
}
