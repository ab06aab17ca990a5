/*
 * Process-wide record of the latest start fault, guarded by tickets: begin clears the record and
 * issues a new ticket, and record stores a value only for the current ticket. snapshot reads the
 * last value without taking the lock.
 */
package com.sollevio.mobile;

final class FixedStartFaultRecord {
    static final String DUMP_ARGUMENT = "gv-fixed-start-fault-v2";
    private static final Value EMPTY = new Value(0, 0, 0L);
    static final FixedStartFaultRecord PROCESS = new FixedStartFaultRecord();

    private long activeTicket;
    private volatile Value last = EMPTY;

    synchronized long begin() {
        last = EMPTY;
        return ++activeTicket;
    }

    synchronized void record(long ticket, boolean forwardedStart, int stage, int code, long epochMillis) {
        // Stage 0 to 9 and code 0 to 21 match FixedConnectionFaultCategory's outputs, 0 included
        // for unknown; anything else, a stale ticket or an unforwarded start is dropped.
        if (!forwardedStart || ticket == 0L || ticket != activeTicket
                || stage < 0 || stage > 9 || code < 0 || code > 21 || epochMillis <= 0L) {
            return;
        }
        last = new Value(stage, code, epochMillis);
    }

    Value snapshot() { return last; }

    static boolean exactDumpRequest(String[] args) {
        return args != null && args.length == 1 && DUMP_ARGUMENT.equals(args[0]);
    }

    record Value(int stage, int code, long epochMillis) {}
}
