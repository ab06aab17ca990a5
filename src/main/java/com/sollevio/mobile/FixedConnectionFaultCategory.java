/*
 * Converts a connection stage name to codes 1 to 9 and an error to codes 10 to 21, with 0 for null
 * or unrecognized input. These ranges match what FixedStartFaultRecord accepts for stage and code.
 */
package com.sollevio.mobile;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

final class FixedConnectionFaultCategory {
    private FixedConnectionFaultCategory() {}

    static int stage(String value) {
        if (value == null) return 0;
        switch (value) {
            case "starting": return 1;
            case "checking": return 2;
            case "selecting": return 3;
            case "provisioning": return 4;
            case "verifying": return 5;
            case "connected": return 6;
            case "blocked": return 7;
            case "error": return 8;
            case "stopping": return 9;
            default: return 0;
        }
    }

    /**
     * Order matters: SSLException and UnknownHostException are IOException subtypes, and the three
     * specific runtime exceptions are RuntimeException subtypes, so the narrower checks must come
     * first.
     */
    static int kind(Throwable error) {
        if (error instanceof SecurityException) return 10;
        if (error instanceof SocketTimeoutException) return 11;
        if (error instanceof SSLException) return 12;
        if (error instanceof SocketException) return 13;
        if (error instanceof UnknownHostException) return 14;
        if (error instanceof IOException) return 15;
        if (error instanceof IllegalStateException) return 16;
        if (error instanceof IllegalArgumentException) return 17;
        if (error instanceof NullPointerException) return 18;
        if (error instanceof ExecutionException) return 19;
        if (error instanceof TimeoutException) return 20;
        if (error instanceof RuntimeException) return 21;
        // Null and checked exceptions not listed above give 0.
        return 0;
    }
}
