/*
 * Turns the billing API's order list into validated Order rows and confirms a chosen order against
 * fresh server data. choices rejects the whole list on any malformed, duplicate or oversized input
 * rather than skipping entries, and it derives each row's service period and plan. verify re-reads
 * the selected order and the entitlement with the session and reports whether that exact order is
 * confirmed as fulfilled.
 */
package com.sollevio.mobile;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validates owned order evidence returned by the billing API. */
final class WebsiteOrderRestore {
    private WebsiteOrderRestore() {}

    /**
     * Passes a server time of 0 through to OrderServicePeriod.read.
     */
    static List<Order> choices(JSONArray orders) throws Exception { return choices(orders, 0); }

    private static String field(JSONObject object, String name, int max,
            boolean required) {
        Object value = object.opt(name);
        // Absent keys and JSON null are treated alike: required fields throw, and optional ones
        // become "".
        if (value == null || value == JSONObject.NULL) {
            if (required) throw new IllegalArgumentException("Missing order identity");
            return "";
        }
        // Non-strings, over-length values and any ISO control character fail the whole list.
        // Required fields must also be non-blank.
        if (!(value instanceof String) || ((String) value).length() > max
                || ((String) value).codePoints().anyMatch(Character::isISOControl)
                || required && ((String) value).isBlank()) {
            throw new IllegalArgumentException("Incomplete order list");
        }
        return (String) value;
    }

    static List<Order> choices(JSONArray orders, long serverTime) throws Exception {
        // Caps the list at 1000 entries before any per-order parsing.
        if (orders == null || orders.length() > 1000) {
            throw new IllegalArgumentException("Incomplete order list");
        }
        List<Order> result = new ArrayList<>();
        Set<String> identifiers = new HashSet<>();
        for (int i = 0; i < orders.length(); i++) {
            var item = orders.getJSONObject(i);
            String id = field(item, "order_id", 256, true);
            // A repeated order id rejects the list instead of keeping the first copy.
            if (!identifiers.add(id)) {
                throw new IllegalArgumentException("Ambiguous order identity");
            }
            String state = field(item, "payment_state", 64, false);
            Object flag = item.opt("active");
            if (flag != null && flag != JSONObject.NULL
                    && !(flag instanceof Boolean)) {
                throw new IllegalArgumentException("Invalid order activity");
            }
            var service = OrderServicePeriod.read(state,
                    field(item, "starts_at", 128, false),
                    field(item, "expires_at", 128, false),
                    flag instanceof Boolean ? (Boolean) flag : null, serverTime);
            String plan = field(item, "plan_code", 32, false);
            String active = field(item, "active_plan_code", 32, false);
            // active_plan_code wins when present, but if it is not in the catalog the plan becomes
            // "" even when plan_code is allowed. plan_code is used only when active_plan_code is
            // empty.
            plan = active.isEmpty() ? PlanCatalog.allowedCode(plan) ? plan : ""
                    : PlanCatalog.allowedCode(active) ? active : "";
            result.add(new Order(id, state, field(item, "created_at", 128, false),
                    service, plan, service.state() == OrderServicePeriod.State.ACTIVE
                    ? field(item, "starts_at", 128, false) : ""));
        }
        return List.copyOf(result);
    }

    static Result verify(Order selected, ApiTransport transport, String session)
            throws Exception {
        if (selected == null || selected.id() == null || selected.id().isBlank()
                || session == null || session.isBlank()) {
            throw new IllegalArgumentException("An explicitly selected owned order is required");
        }
        // URLEncoder encodes a space as +, which in a path means a literal plus, so each + is
        // rewritten to %20. The order is fetched before the entitlement.
        JSONObject order = transport.call("GET", "/api/billing/orders/"
                + URLEncoder.encode(selected.id(), StandardCharsets.UTF_8.name())
                .replace("+", "%20"), null, session).object();
        GvApi.Reply entitlement = transport.call("GET", "/api/entitlement", null, session);
        // A missing or zero server time leaves the order unconfirmed without calling
        // ExactOrderFulfillment.
        boolean fulfilled = entitlement.serverTime > 0 && ExactOrderFulfillment.confirmed(
                selected.id(), "", order, entitlement.object(),
                Instant.ofEpochMilli(entitlement.serverTime));
        return new Result(new GvApi.Entitlement(entitlement), fulfilled);
    }

    /** One row of the account's order list. */
    record Order(String id, String state, String createdAt,
            OrderServicePeriod.Snapshot service, String planCode,
            String serviceStartsAt) {
        /**
         * Builds a row with no dates, activity flag or server time, and with an empty plan and
         * start.
         */
        Order(String id, String state, String createdAt) {
            this(id, state, createdAt,
                    OrderServicePeriod.read(state, "", "", null, 0L), "", "");
        }
    }

    /** The refreshed entitlement and whether the selected order was confirmed as fulfilled. */
    record Result(GvApi.Entitlement entitlement, boolean confirmed) {}
}
