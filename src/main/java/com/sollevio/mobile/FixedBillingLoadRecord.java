/*
 * Process-wide record of the latest billing-load observation, guarded by tickets. begin clears the
 * record and issues a new ticket, record stores a value only under the current ticket and within
 * fixed ranges, and invalidate retires a ticket. snapshot reads the last value without taking the
 * lock.
 */
package com.sollevio.mobile;

final class FixedBillingLoadRecord {
    static final String DUMP_ARGUMENT = "gv-fixed-billing-load-v1";
    /**
     * Phase 0 is outside the accepted 1 to 4, so an empty snapshot cannot be mistaken for a real
     * record.
     */
    private static final Value EMPTY = new Value(0, 0, 0, 0, -1, 0L);
    static final FixedBillingLoadRecord PROCESS = new FixedBillingLoadRecord();

    private long activeTicket;
    /**
     * volatile lets snapshot read without locking while writers hold the monitor.
     */
    private volatile Value last = EMPTY;

    synchronized long begin() {
        last = EMPTY;
        return ++activeTicket;
    }

    synchronized void invalidate(long ticket) {
        // A stale ticket has no effect, so a late invalidate cannot clear a newer load.
        if (ticket == activeTicket) {
            ++activeTicket;
            last = EMPTY;
        }
    }

    synchronized void record(long ticket, boolean freshVerification, int stage, int outcome,
                             int http, int google, int offers, long epochMillis) {
        // Out-of-range values, an unverified result or a stale or zero ticket are dropped
        // silently; http 0 is allowed alongside 100 to 599.
        if (!freshVerification || ticket == 0L || ticket != activeTicket
                || stage < 1 || stage > 4 || outcome < 1 || outcome > 5
                || (http != 0 && (http < 100 || http > 599))
                || google < -3 || google > 12 || offers < -1 || offers > 600
                || epochMillis <= 0L) {
            return;
        }
        last = new Value(stage, outcome, http, google, offers, epochMillis);
    }

    Value snapshot() { return last; }

    static boolean exactDumpRequest(String[] args) {
        // Only a single argument equal to the dump marker counts; extra arguments reject the
        // request.
        return args != null && args.length == 1 && DUMP_ARGUMENT.equals(args[0]);
    }

    record Value(int phase, int outcome, int httpStatus, int googleCode, int observedOffers, long epochMillis) {}
}
