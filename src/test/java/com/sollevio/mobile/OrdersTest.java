package com.sollevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private static final String JAN = "2025-01-01T00:00:00Z", MAR = "2025-03-01T00:00:00Z";
    private static final long FEB = Instant.parse("2025-02-01T00:00:00Z").toEpochMilli();

    private static JSONObject order(String id, String state, String plan) throws Exception {
        return new JSONObject().put("order_id", id).put("payment_state", state).put("plan_code", plan)
                .put("starts_at", JAN).put("expires_at", MAR).put("active", true);
    }

    @Test
    public void ownedOrderListGivesTheActivePlanStart() throws Exception {
        List<WebsiteOrderRestore.Order> orders = WebsiteOrderRestore.choices(new JSONArray()
                .put(order("o-1", "paid", "gv_3m")).put(order("o-2", "pending", "gv_3m"))
                .put(order("o-3", "paid", "gv_1m").put("active_plan_code", "gv_99m")), FEB);
        assertEquals(OrderServicePeriod.State.ACTIVE, orders.get(0).service().state());
        assertEquals("", orders.get(1).serviceStartsAt());
        assertEquals("", orders.get(2).planCode());
        String start = WebsiteOrderStart.current(orders, "gv_3m");
        assertEquals("2025/1/1 00:00 Z", OrderTimePresentation.local(start, ZoneOffset.UTC, Locale.ENGLISH));
        assertEquals("", WebsiteOrderStart.current(WebsiteOrderRestore.choices(new JSONArray()
                .put(order("o-1", "paid", "gv_3m")).put(order("o-2", "paid", "gv_3m")), FEB), "gv_3m"));
        assertEquals("", OrderTimePresentation.local("2025-01-01", ZoneOffset.UTC, Locale.ENGLISH));
    }

    @Test
    public void orderListIsRejectedWhole() throws Exception {
        JSONArray[] bad = {new JSONArray().put(order("o-1", "paid", "")).put(order("o-1", "paid", "")),
                new JSONArray().put(order(" ", "paid", "")), new JSONArray().put(order("o-1", "paid", "").put("active", "yes")),
                new JSONArray().put(order("o-1", "pa\nid", "")), new JSONArray().put(new JSONObject().put("order_id", 7))};
        for (JSONArray orders : bad) {
            assertThrows(IllegalArgumentException.class, () -> WebsiteOrderRestore.choices(orders, FEB));
        }
    }

    private static OrderServicePeriod.State state(String payment, String start, Boolean started, long now) {
        return OrderServicePeriod.read(payment, start, MAR, started, now).state();
    }

    @Test
    public void servicePeriodPlacesAnOrderInTime() {
        assertEquals(OrderServicePeriod.State.UNCONFIRMED, state("paid", MAR, true, FEB));
        assertEquals(OrderServicePeriod.State.REVOKED, state("revoked", JAN, true, FEB));
        assertEquals(MAR, OrderServicePeriod.read("expired", JAN, MAR, null, FEB + 40L * 86_400_000).expiresAt());
        assertEquals("", OrderServicePeriod.read("expired", JAN, MAR, null, FEB).expiresAt());
        assertEquals(OrderServicePeriod.State.PAYMENT_PENDING, state("pending", JAN, null, 0));
        assertEquals(OrderServicePeriod.State.UNCONFIRMED, state("refunded", JAN, true, FEB));
        assertEquals(OrderServicePeriod.State.PAYMENT_CONFIRMED, state("paid", JAN, null, FEB));
        assertEquals(OrderServicePeriod.State.PAYMENT_CONFIRMED, state("paid", JAN, true, 0));
        assertEquals(OrderServicePeriod.State.UNCONFIRMED, state("paid", "2025-01-15T00:00:00Z", true, Instant.parse(
                "2025-01-10T00:00:00Z").toEpochMilli()));
        assertEquals(OrderServicePeriod.State.SCHEDULED, state("paid_not_started", "2025-02-15T00:00:00Z", false, FEB));
        assertEquals(OrderServicePeriod.State.EXPIRED, state("paid", JAN, false, FEB + 40L * 86_400_000));
    }

    @Test
    public void fulfillmentNeedsTheExactOrderPlanAndExpiry() throws Exception {
        JSONObject fulfillment = new JSONObject().put("fulfillment_state", "confirmed").put("order_id", "o-1")
                .put("projected_plan_code", "gv_3m").put("projected_expires_at", "2025-03-01T08:00:00+08:00");
        JSONObject order = new JSONObject().put("payment_state", "paid").put("fulfillment", fulfillment);
        JSONObject entitlement = new JSONObject().put("active", true)
                .put("subscription", new JSONObject().put("plan", "gv_3m").put("expires_at", MAR));
        Instant now = Instant.ofEpochMilli(FEB);
        assertTrue(ExactOrderFulfillment.confirmed("o-1", "", order, entitlement, now));
        assertFalse(ExactOrderFulfillment.confirmed("o-2", "", order, entitlement, now));
        assertFalse(ExactOrderFulfillment.confirmed("o-1", "", order, entitlement, Instant.parse(MAR)));
        assertFalse(ExactOrderFulfillment.confirmed("o-1", "op-1", order, entitlement, now));
        fulfillment.put("operation_id", "op-1");
        assertTrue(ExactOrderFulfillment.confirmed("o-1", "op-1", order, entitlement, now));
        assertFalse(ExactOrderFulfillment.confirmed("o-1", "", order, entitlement, now));
        fulfillment.put("projected_expires_at", "2025-03-01T00:00:00");
        entitlement.getJSONObject("subscription").put("expires_at", "2025-03-01T00:00:00");
        assertFalse(ExactOrderFulfillment.confirmed("o-1", "op-1", order, entitlement, now));
        fulfillment.put("projected_expires_at", MAR).put("projected_plan_code", "gv_1m");
        entitlement.getJSONObject("subscription").put("expires_at", MAR);
        assertFalse(ExactOrderFulfillment.confirmed("o-1", "op-1", order, entitlement, now));
    }
}
