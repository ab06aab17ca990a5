/*
 * Classifies an order's service period from its payment state string, its ISO-8601 start and end
 * instants, a service-started flag and the current time. Blank or unparseable instants count as
 * unknown. The result is a state plus the expiry text, which is blank whenever the expiry should
 * not be shown.
 */
package com.sollevio.mobile;

import java.time.DateTimeException;
import java.time.Instant;

final class OrderServicePeriod {

    enum State {
        ACTIVE,
        SCHEDULED,
        EXPIRED,
        REVOKED,
        PAYMENT_CONFIRMED,
        PAYMENT_PENDING,
        UNCONFIRMED
    }

    record Snapshot(State state, String expiresAt) {
    }

    private OrderServicePeriod() {
    }

    /**
     * Returns null for blank or unparseable input, so bad timestamps take the same paths as
     * missing ones.
     */
    private static Instant instant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (DateTimeException exception) {
            return null;
        }
    }

    static Snapshot read(String paymentState, String startsAt, String expiresAt, Boolean serviceStarted, long nowMilliseconds) {
        Instant start = instant(startsAt);
        Instant end = instant(expiresAt);
        // An end at or before the start is rejected before the payment state is read. It yields
        // UNCONFIRMED with no expiry text, even for a revoked order.
        if (end != null && start != null && !end.isAfter(start)) {
            return new Snapshot(State.UNCONFIRMED, "");
        }
        String formatted = end == null ? "" : end.toString();
        if ("revoked".equals(paymentState)) {
            return new Snapshot(State.REVOKED, "");
        }
        if ("expired".equals(paymentState)) {
            // Shows the expiry only when a known end is at or before a positive current time; an
            // expired order whose end is still in the future gets blank text.
            boolean exact = end != null && nowMilliseconds > 0 && !end.isAfter(Instant.ofEpochMilli(nowMilliseconds));
            return new Snapshot(State.EXPIRED, exact ? formatted : "");
        }
        if ("pending".equals(paymentState)) {
            return new Snapshot(State.PAYMENT_PENDING, formatted);
        }
        if (!"paid".equals(paymentState) && !"paid_not_started".equals(paymentState)) {
            return new Snapshot(State.UNCONFIRMED, formatted);
        }
        // Paid orders need both instants, the flag and a positive clock to be placed in time;
        // otherwise they stay PAYMENT_CONFIRMED.
        if (nowMilliseconds <= 0 || end == null || start == null || serviceStarted == null) {
            return new Snapshot(State.PAYMENT_CONFIRMED, formatted);
        }
        Instant now = Instant.ofEpochMilli(nowMilliseconds);
        // A started service is ACTIVE only while start is at or before now and end is after now.
        // For example, start 100, end 200 and now 150 gives ACTIVE, while now 200 gives
        // UNCONFIRMED.
        if (serviceStarted) {
            return start.isAfter(now)
                    || !end.isAfter(now)
                    ? new Snapshot(State.UNCONFIRMED, formatted)
                    : new Snapshot(State.ACTIVE, formatted);
        }
        if (start.isAfter(now)) {
            return new Snapshot(State.SCHEDULED, formatted);
        }
        if (!end.isAfter(now)) {
            return new Snapshot(State.EXPIRED, formatted);
        }
        // Not started, yet inside the window: the flag and the clock disagree, so the state is
        // left unconfirmed.
        return new Snapshot(State.UNCONFIRMED, formatted);
    }
}
