/*
 * Runs an injected verification check with at most one retry, calling an injected guard between
 * steps so the caller can abort. The sleep is injected too, so waiting can be replaced. Whether a
 * failure is worth retrying comes from walking the exception's cause chain.
 */
package com.sollevio.mobile;

import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

final class StartupVerification {
    interface Check { long verify() throws Exception; }
    interface Guard { void check() throws Exception; }
    interface Pause { void sleep(long milliseconds) throws InterruptedException; }

    private StartupVerification() {}

    /**
     * The guard runs before each attempt, after a success, and after a failure before the retry
     * decision. A negative expiry throws IllegalStateException, whose message matches no transient
     * keyword, so it is never retried. Interruption always ends in InterruptedException.
     */
    static long verify(Guard guard, Check check, Pause pause) throws Exception {
        int retries = 0;
        while (!Thread.currentThread().isInterrupted()) {
            guard.check();
            try {
                long expiry = check.verify();
                guard.check();
                if (expiry < 0) {
                    throw new IllegalStateException("HTTPS verification failed");
                }
                return expiry;
            } catch (InterruptedException error) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
                throw error;
            } catch (Exception error) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                guard.check();
                // Trace: a SocketTimeoutException on the first attempt sleeps 500 ms and sets
                // retries to 1. Any second failure is rethrown.
                if (retries >= 1 || !transientFailure(error)) throw error;
                pause.sleep(500);
                retries++;
            }
        }
        throw new InterruptedException();
    }

    /**
     * Walks the whole cause chain. A security or certificate type, or a message with a "stable"
     * keyword, anywhere in the chain forces false, even after an earlier transient match.
     * Otherwise it returns true if any cause is a timeout type or has a transient message.
     */
    static boolean transientFailure(Exception error) {
        boolean retryable = false;
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof SecurityException
                    || cause instanceof CertificateException
                    || cause instanceof SSLPeerUnverifiedException) {
                return false;
            }
            // A null message becomes "null" through String.valueOf, which matches no keyword.
            String text = String.valueOf(cause.getMessage()).toLowerCase(Locale.ROOT);
            for (String stable : new String[] {
                "certificate", "x509", "certpath", "hostname",
                "authentication", "unauthorized", "permission denied"
            }) if (text.contains(stable)) return false;
            if (cause instanceof SocketTimeoutException
                    || cause instanceof TimeoutException) retryable = true;
            for (String transient_ : new String[] {
                "timeout", "timed out", "deadline exceeded",
                "connection reset", "connection refused", "network is unreachable"
            }) if (text.contains(transient_)) retryable = true;
        }
        return retryable;
    }
}
