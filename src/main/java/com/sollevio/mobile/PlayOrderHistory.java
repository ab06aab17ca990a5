/*
 * Parses a list of store order records into immutable items. It throws at the first row whose
 * identity, plan, period or payment state is out of bounds, so a caller gets all orders or none.
 */
package com.sollevio.mobile;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlayOrderHistory {
    static List<Item> parse(JSONObject body) throws Exception {
        JSONArray rows = body.getJSONArray("orders");
        if (rows.length() > 100) throw new IllegalArgumentException("Too many orders");
        List<Item> orders = new ArrayList<>(); Set<String> identities = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String id = row.getString("order_id"); String plan = row.getString("plan_code");
            // Ids must be "GPA." followed by 1 to 128 letters, digits, dots or hyphens, appear
            // once per response, and name one of four plan codes.
            if (!id.matches("GPA\\.[0-9A-Za-z.-]{1,128}") || !identities.add(id)
                    || !Set.of("gv_1m", "gv_3m", "gv_6m", "gv_12m").contains(plan)) {
                throw new IllegalArgumentException("Invalid order identity");
            }
            Instant start = Instant.parse(row.getString("starts_at"));
            Instant expiry = Instant.parse(row.getString("expires_at"));
            // A zero-length period, where start equals expiry, is rejected too.
            if (!start.isBefore(expiry)) throw new IllegalArgumentException("Invalid order period");
            // A JSON null purchase time leaves purchasedAt null.
            Instant purchase = row.isNull("purchase_at") ? null : Instant.parse(row.getString("purchase_at"));
            String state = row.getString("payment_state");
            if (!state.equals("paid") && !state.equals("trial")) throw new IllegalArgumentException("Unknown payment state");
            // Only "trial" sets trial; "paid" leaves it false.
            orders.add(new Item(id, plan, purchase, start, expiry, row.getBoolean("test_purchase"),
                    state.equals("trial")));
        }
        return List.copyOf(orders);
    }

    record Item(String orderId, String plan, Instant purchasedAt, Instant startsAt,
                Instant expiresAt, boolean testPurchase, boolean trial) {}
}
