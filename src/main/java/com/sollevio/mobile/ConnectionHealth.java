/*
 * Counts consecutive failures: success resets them, retry allows two counted failures before
 * refusing, and any nonzero count shortens the check interval from thirty to ten seconds.
 */
package com.sollevio.mobile;

final class ConnectionHealth {
    private volatile int failures;

    void success() { failures = 0; }

    boolean retry(Exception error) {
        if (error instanceof GvApi.ApiException) {
            int status = ((GvApi.ApiException) error).status;
            // Client errors other than timeout (408) and rate limit (429) refuse a retry at once,
            // without adding to the count.
            if (status >= 400 && status < 500 && status != 408 && status != 429) return false;
        }
        return ++failures < 3;
    }

    boolean rechecking() { return failures > 0; }

    long intervalMs() { return rechecking() ? 10_000L : 30_000L; }
}
