/*
 * Records a snapshot of order JSON objects and later compares a fresh order list with it to pick a
 * billing outcome or a single changed order id. Snapshot entries are keyed by the SHA-256 hex of
 * order_id and hold the payment state and the effective plan. capture writes the snapshot, and
 * inspect, singleNewPaidOrder and singleNewPendingOrder read it with the same hashing. Baseline
 * entries missing from the current list are never examined. Blank order ids make capture throw,
 * while the readers return UNKNOWN or an empty string.
 */
package com.sollevio.mobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BillingReview {
    private BillingReview() {}

    /**
     * Orders that share an id collapse into one entry, and the later one wins because put
     * replaces. A missing payment_state is stored as an empty string.
     */
    public static JSONObject capture(JSONArray orders) throws Exception {
        JSONObject capture = new JSONObject();
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.getJSONObject(index);
            String orderId = order.optString("order_id");
            if (orderId.isBlank()) throw new IllegalArgumentException("Order identity absent");
            capture.put(hash(orderId), new JSONObject()
                    .put("state", order.optString("payment_state"))
                    .put("plan", effectivePlan(order)));
        }
        return capture;
    }

    /**
     * Returns at the first order that is new, has a changed plan or has left pending, with the
     * outcome taken from that order's current state. Later orders are not checked. NO_CHANGE needs
     * every order to match. A null baseline gives UNKNOWN.
     */
    public static Outcome inspect(JSONObject baseline, JSONArray orders, boolean requirePaidOrder)
            throws Exception {
        if (baseline == null) return Outcome.UNKNOWN;
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.getJSONObject(index);
            String orderId = order.optString("order_id");
            if (orderId.isBlank()) return Outcome.UNKNOWN;
            JSONObject previous = baseline.optJSONObject(hash(orderId));
            String currentState = order.optString("payment_state");
            // Example: a stored pending that is now paid counts, but paid to revoked does not. A
            // null previous yields an empty string, so && never reaches previous.optString.
            boolean completedSinceCapture = "pending".equals(
                    previous == null ? "" : previous.optString("state"))
                    && !currentState.equals(previous.optString("state"));
            if (previous == null
                    || !effectivePlan(order).equals(previous.optString("plan"))
                    || completedSinceCapture) {
                return outcome(currentState, requirePaidOrder);
            }
        }
        return Outcome.NO_CHANGE;
    }

    /**
     * An empty or unlisted state gives UNKNOWN. No case returns CONFIRMED.
     */
    private static Outcome outcome(String state, boolean requirePaidOrder) {
        switch (state) {
            case "paid":
                return Outcome.PAID_SYNCING;
            case "paid_not_started":
                return Outcome.SCHEDULED;
            case "pending":
                return Outcome.PENDING;
            case "revoked":
            case "expired":
                return Outcome.NEEDS_REVIEW;
            default:
                return Outcome.UNKNOWN;
        }
    }

    /**
     * Example: with a baseline of {A pending, B paid} and current {A paid, B paid}, this returns
     * A. Adding a new pending C returns an empty string, as would a plan change, a second newly
     * paid order, any other state change, a null input or 50 or more orders.
     */
    public static String singleNewPaidOrder(JSONObject baseline, JSONArray orders) throws Exception {
        if (baseline == null || orders == null || orders.length() >= 50) return "";
        String candidate = "";
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.getJSONObject(index);
            String orderId = order.optString("order_id");
            if (orderId.isBlank()) return "";
            JSONObject previous = baseline.optJSONObject(hash(orderId));
            if (previous != null && !effectivePlan(order).equals(previous.optString("plan"))) return "";
            String state = order.optString("payment_state");
            if ("paid".equals(state)
                    && (previous == null || "pending".equals(previous.optString("state")))) {
                if (!candidate.isEmpty()) return "";
                candidate = orderId;
            } else if (previous == null || !state.equals(previous.optString("state"))) {
                return "";
            }
        }
        return candidate;
    }

    /**
     * Only index 0 can be returned. It needs a non-blank id and paid state, and every order must
     * be paid, revoked or expired. So [X paid, Y expired] gives X, and [X paid, Y pending] gives
     * an empty string.
     */
    public static String latestPaidForChangedCheckout(JSONArray orders) throws Exception {
        if (orders == null || orders.length() == 0 || orders.length() >= 50) return "";
        JSONObject latest = orders.getJSONObject(0);
        String paidOrderId = latest.optString("order_id");
        if (paidOrderId.isBlank() || !"paid".equals(latest.optString("payment_state"))) return "";
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.getJSONObject(index);
            String state = order.optString("payment_state");
            if (order.optString("order_id").isBlank()
                    || !Set.of("paid", "revoked", "expired").contains(state)) return "";
        }
        return paidOrderId;
    }

    /**
     * Exactly one order may be absent from the baseline, and it must be pending. Every other order
     * must keep its stored plan and state, or the result is an empty string.
     */
    public static String singleNewPendingOrder(JSONObject baseline, JSONArray orders)
            throws Exception {
        if (baseline == null || orders == null || orders.length() >= 50) return "";
        String candidate = "";
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.getJSONObject(index);
            String orderId = order.optString("order_id");
            if (orderId.isBlank()) return "";
            JSONObject previous = baseline.optJSONObject(hash(orderId));
            String state = order.optString("payment_state");
            if (previous == null) {
                if (!"pending".equals(state) || !candidate.isEmpty()) return "";
                candidate = orderId;
            } else if (!effectivePlan(order).equals(previous.optString("plan"))
                    || !state.equals(previous.optString("state"))) {
                return "";
            }
        }
        return candidate;
    }

    /**
     * A missing or whitespace-only active_plan_code falls back to plan_code. Filling
     * active_plan_code with the same code therefore does not count as a plan change.
     */
    private static String effectivePlan(JSONObject order) {
        String active = order.optString("active_plan_code", "");
        return active.isBlank() ? order.optString("plan_code", "") : active;
    }

    /**
     * Gives 64 lowercase hex characters. Masking with 0xff stops negative bytes from
     * sign-extending.
     */
    private static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder(64);
        for (byte byteValue : digest) output.append(String.format(Locale.ROOT, "%02x", byteValue & 0xff));
        return output.toString();
    }

    public enum Outcome {
        CONFIRMED,
        PAID_SYNCING,
        SCHEDULED,
        PENDING,
        NEEDS_REVIEW,
        NO_CHANGE,
        UNKNOWN
    }
}
