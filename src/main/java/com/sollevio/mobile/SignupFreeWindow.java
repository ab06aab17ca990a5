/*
 * Turns the free-trial part of a server status JSON into an immutable snapshot and answers timing
 * questions against it. parse() gives "not present" when a non-trial subscription exists or there
 * is no "free_trial" key. It gives "present but invalid" when any field breaks the expected
 * policy, and a valid snapshot otherwise. Times are epoch milliseconds, and the server clock is
 * anchored to the caller's elapsed-time reading. Later checks therefore advance by local elapsed
 * time, not the device wall clock.
 */
package com.sollevio.mobile;

import java.time.OffsetDateTime;
import java.util.Arrays;

import org.json.JSONObject;

final class SignupFreeWindow {
    final boolean present, valid;
    final String state;
    final long startEpoch, expiryEpoch, nextEpoch;
    /**
     * serverEpoch is the server's time and observedElapsed the caller's elapsed-clock reading at
     * the moment the status was received.
     */
    final long serverEpoch, observedElapsed;
    private SignupFreeWindow(boolean present, boolean valid, String state,
            long startEpoch, long expiryEpoch, long nextEpoch,
            long serverEpoch, long observedElapsed) {
        this.present = present; this.valid = valid; this.state = state;
        this.startEpoch = startEpoch; this.expiryEpoch = expiryEpoch;
        this.nextEpoch = nextEpoch; this.serverEpoch = serverEpoch;
        this.observedElapsed = observedElapsed;
    }
    /**
     * Accepts only strings ending in "Z" or a ±hh:mm offset. Anything else, or a parse failure,
     * gives -1, which parse() treats as missing.
     */
    private static long instant(Object value) {
        if (!(value instanceof String text)
                || !text.matches(".*(?:[Zz]|[+-]\\d{2}:\\d{2})$")) return -1;
        try { return OffsetDateTime.parse(text).toInstant().toEpochMilli(); }
        catch (Exception error) { return -1; }
    }
    static SignupFreeWindow parse(JSONObject status, long observedElapsed) {
        JSONObject subscription = status.optJSONObject("subscription");
        if (subscription != null && !subscription.optString("plan").startsWith("trial_")) {
            return new SignupFreeWindow(false, true, "", 0, 0, 0, 0, observedElapsed);
        }
        if (!status.has("free_trial")) {
            return new SignupFreeWindow(false, true, "", 0, 0, 0, 0, observedElapsed);
        }
        // Shared result for every rejection. present=true lets callers tell malformed trial data
        // from having no trial.
        SignupFreeWindow invalid = new SignupFreeWindow(true, false, "", 0, 0, 0, 0, observedElapsed);
        JSONObject trial = status.optJSONObject("free_trial");
        if (trial == null) return invalid;
        String state = trial.optString("state");
        if (!"signup-1h-wait12h-v1".equals(trial.optString("policy"))
                || !Arrays.asList("active", "cooldown", "not_claimed",
                        "device_already_received").contains(state)
                || !"SG01".equals(trial.optString("allowed_node"))
                || !"xray-reality".equals(trial.optString("allowed_protocol"))
                || !"tcp".equals(trial.optString("allowed_transport")))
            return invalid;
        long serverNow = instant(trial.opt("server_now")), starts = instant(trial.opt("starts_at"));
        long expires = instant(trial.opt("expires_at")), next = instant(trial.opt("next_free_at"));
        // Requires expires = starts + 3,600,000 ms (one hour) and next = expires + 43,200,000 ms
        // (twelve hours) whenever all three are set. "active" needs serverNow in [starts, expires)
        // and a matching active trial_2h subscription. "cooldown" needs serverNow in [expires,
        // next). Cooldown and the two unclaimed states need "subscription" present as an explicit
        // JSON null.
        if (serverNow < 0
                || ((state.equals("active") || state.equals("cooldown"))
                    && (starts < 0 || expires < 0 || next < 0))
                || (starts >= 0 && expires >= 0 && next >= 0
                    && (expires - starts != 3_600_000L || next - expires != 43_200_000L))
                || (state.equals("active")
                    && (serverNow < starts || serverNow >= expires
                        || subscription == null
                        || !"trial_2h".equals(subscription.optString("plan"))
                        || !"active".equals(subscription.optString("status"))
                        || instant(subscription.opt("starts_at")) != starts
                        || instant(subscription.opt("expires_at")) != expires))
                || (state.equals("cooldown")
                    && ((serverNow < expires || serverNow >= next
                        || !status.has("subscription")
                        || status.opt("subscription") != JSONObject.NULL)))
                || ((state.equals("not_claimed") || state.equals("device_already_received"))
                    && (!status.has("subscription")
                        || status.opt("subscription") != JSONObject.NULL)))
            return invalid;
        return new SignupFreeWindow(true, true, state,
            starts, expires, next, serverNow, observedElapsed);
    }
    /**
     * Example: serverEpoch 1,000,000, observedElapsed 5,000 and elapsed 65,000 give 1,060,000. The
     * clamp keeps a reading earlier than observedElapsed from moving time backwards.
     */
    long now(long elapsed) {
        return serverEpoch + Math.max(0, elapsed - observedElapsed);
    }
    /**
     * An "active" snapshot whose expiry has passed counts as cooldown locally without refetching
     * status.
     */
    boolean cooldown(long elapsed) {
        return present && valid && (state.equals("cooldown")
            || (state.equals("active") && now(elapsed) >= expiryEpoch));
    }
    boolean active(long elapsed) {
        return present && valid && state.equals("active") && now(elapsed) < expiryEpoch;
    }
    /**
     * Counts down to nextEpoch in cooldown, otherwise to expiryEpoch. Division floors, so 1,500 ms
     * left gives 1, and a past target clamps to 0.
     */
    long remainingSeconds(long elapsed) {
        return Math.max(0, ((cooldown(elapsed) ? nextEpoch : expiryEpoch)
                - now(elapsed)) / 1000);
    }
    /**
     * States other than active and cooldown have no boundary and return 0.
     */
    long boundary() {
        return state.equals("active") ? expiryEpoch : state.equals("cooldown") ? nextEpoch : 0;
    }
}
