/*
 * Decides whether an order and the live entitlement together confirm that exactly this order, and
 * this operation, was fulfilled. Payment state, fulfillment state, order and operation ids, plan
 * and expiry must all agree, and the expiry must lie after now; any mismatch or read error gives
 * false rather than an exception.
 */
package com.sollevio.mobile;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

public final class ExactOrderFulfillment {
    private ExactOrderFulfillment() {}

    public static boolean confirmed(String expectedOrder, String expectedOperation,
                                    JSONObject order, JSONObject entitlement, Instant now) {
        if (expectedOrder == null || expectedOrder.isBlank() || expectedOperation == null
                || order == null || entitlement == null || now == null) return false;
        // Runtime exceptions thrown while reading the JSON become false instead of escaping.
        try {
            // Only the exact string "paid" passes; JSON null or another type fails.
            if (!"paid".equals(order.opt("payment_state"))) return false;
            JSONObject fulfillment = order.optJSONObject("fulfillment");
            JSONObject subscription = entitlement.optJSONObject("subscription");
            if (fulfillment == null || subscription == null
                    || !Boolean.TRUE.equals(entitlement.opt("active"))
                    || !"confirmed".equals(fulfillment.opt("fulfillment_state"))
                    || !expectedOrder.equals(fulfillment.opt("order_id")))
                return false;
            Object operation = fulfillment.opt("operation_id");
            // An empty expected operation means the fulfillment must carry none: a missing key,
            // JSON null or an empty string all pass.
            if (expectedOperation.isEmpty()) {
                if (operation != null && operation != JSONObject.NULL && !"".equals(operation))
                    return false;
            } else if (!expectedOperation.equals(operation)) {
                return false;
            }
            Object projectedPlan = fulfillment.opt("projected_plan_code");
            // The projected plan must be a non-blank string equal to the live subscription plan.
            if (!(projectedPlan instanceof String) || ((String) projectedPlan).isBlank()
                    || !projectedPlan.equals(subscription.opt("plan"))) return false;
            Instant projectedExpiry = instant(fulfillment.opt("projected_expires_at"));
            Instant liveExpiry = instant(subscription.opt("expires_at"));
            // Both times are compared as instants, so one moment written with different offsets
            // counts as equal; an unparseable live expiry gives null and fails the equality.
            return projectedExpiry != null && projectedExpiry.equals(liveExpiry)
                    && projectedExpiry.isAfter(now);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Instant instant(Object value) {
        // Non-string, blank or unparseable values, including timestamps without an offset, give
        // null.
        if (!(value instanceof String) || ((String) value).isBlank()) return null;
        try {
            return OffsetDateTime.parse((String) value, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                    .toInstant();
        } catch (RuntimeException e) { return null; }
    }
}
