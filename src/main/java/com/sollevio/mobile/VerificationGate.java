package com.sollevio.mobile;

import java.util.concurrent.locks.ReentrantLock;

/** Runs verification checks one at a time under a fair lock. */
final class VerificationGate {
    interface Check<T> { T run() throws Exception; }
    interface Guard { void check() throws Exception; }

    /**
     * A fair lock grants waiting checks in arrival order.
     */
    private final ReentrantLock owner = new ReentrantLock(true);

    <T> T run(Guard cancelled, Check<T> check) throws Exception {
        // Waiting can be interrupted; the lock is never held if this throws.
        owner.lockInterruptibly();
        try {
            // Cancellation is checked after the lock is acquired so a check queued behind a long
            // one does not start once cancelled.
            cancelled.check();
            return check.run();
        } finally {
            owner.unlock();
        }
    }
}
