/*
 * Runs a caller-supplied HTTPS check against fixed endpoints in order and returns the first
 * non-negative byte count. Interrupting the calling thread stops further attempts.
 */
package com.sollevio.mobile;

final class TunnelVerification {
    private static final String[] ENDPOINTS = {
            "https://www.gstatic.com/generate_204",
            "https://www.cloudflare.com/cdn-cgi/trace"
    };

    private TunnelVerification() {}

    static long verify(Check check) throws Exception {
        Exception last = null;
        for (String endpoint : ENDPOINTS) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            try {
                long bytes = check.verify(endpoint);
                // A negative count is turned into an exception so the next endpoint is tried.
                if (bytes < 0) throw new IllegalStateException("HTTPS verification failed");
                return bytes;
            } catch (InterruptedException exception) {
                // Restores the interrupt flag so callers still see the interruption.
                Thread.currentThread().interrupt();
                throw exception;
            } catch (Exception exception) {
                last = exception;
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            }
        }
        // ENDPOINTS is non-empty, so here last holds the final endpoint's failure.
        throw last;
    }

    interface Check {
        long verify(String endpoint) throws Exception;
    }
}
