/*
 * Checks three pieces of order handling: parsing website order lists into Order choices, the time
 * state of an order's service period, and the exact-match test for order fulfillment. Each order
 * JSON starts from a base that begins in January, expires in March, is active and paid. The test's
 * fields are appended after that base, so a field given there replaces the base value, as
 * payment_state:pending does. FEB is the clock for most checks, and APRIL lies past every expiry.
 */
package com.sollevio.mobile;

import static com.sollevio.mobile.OrderServicePeriod.State.*;
import static org.junit.Assert.*;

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
    /**
     * APRIL is FEB plus 60 days of 86,400,000 ms, which lands after the March 1 expiry.
     */
    private static final long FEB = Instant.parse("2025-02-01T00:00:00Z").toEpochMilli(), APRIL = FEB + 60 * 86_400_000L;

    /**
     * Wraps each order fragment in the shared base and parses the list with FEB as the current
     * time.
     */
    private static List<WebsiteOrderRestore.Order> choices(String... orders) throws Exception {
        JSONArray list = new JSONArray();
        for (String order : orders) {
            list.put(new JSONObject("{starts_at:'" + JAN + "',expires_at:'" + MAR + "',active:true,payment_state:paid," + order + "}"));
        }
        return WebsiteOrderRestore.choices(list, FEB);
    }

    @Test
    public void ownedOrderListGivesTheActivePlanStart() throws Exception {
        // Order b is pending, and order c has an active_plan_code that differs from its plan_code.
        // The assertions show that a is ACTIVE at FEB and that c's plan code reads as empty.
        List<WebsiteOrderRestore.Order> orders = choices("order_id:a,plan_code:gv_3m", "order_id:b,plan_code:gv_3m,payment_state:pending",
                "order_id:c,plan_code:gv_1m,active_plan_code:gv_99m");
        assertEquals(ACTIVE, orders.get(0).service().state());
        assertEquals("", orders.get(2).planCode());
        // With one paid gv_3m order, current returns that order's start, shown in UTC as 2025/1/1
        // 00:00 Z. With two paid gv_3m orders it returns empty.
        String start = WebsiteOrderStart.current(orders, "gv_3m");
        assertEquals("2025/1/1 00:00 Z", OrderTimePresentation.local(start, ZoneOffset.UTC, Locale.ENGLISH));
        assertEquals("", WebsiteOrderStart.current(choices("order_id:a,plan_code:gv_3m", "order_id:b,plan_code:gv_3m"), "gv_3m"));
        // Each list must be refused: a repeated order id, a blank id, a non-boolean active, and a
        // payment state containing an escaped newline.
        String[][] rejected = {{"order_id:a", "order_id:a"}, {"order_id:' '"}, {"order_id:a,active:'yes'"},
                {"order_id:a,payment_state:'pa\\nid'"}};
        for (String[] list : rejected) assertThrows(IllegalArgumentException.class, () -> choices(list));
    }

    /**
     * Reads a period that always expires at MAR and returns only its state.
     */
    private static OrderServicePeriod.State state(String payment, String start, Boolean started, long now) {
        return OrderServicePeriod.read(payment, start, MAR, started, now).state();
    }

    @Test
    public void servicePeriodPlacesAnOrderInTime() {
        // Paid, marked started, but starting at MAR, which is also its expiry: the state is
        // UNCONFIRMED, not ACTIVE.
        assertEquals(UNCONFIRMED, state("paid", MAR, true, FEB));
        // An expired order keeps its expiry date once the clock is past it (APRIL), but the date
        // reads empty while the clock is still before March.
        assertEquals(MAR, OrderServicePeriod.read("expired", JAN, MAR, null, APRIL).expiresAt());
        assertEquals("", OrderServicePeriod.read("expired", JAN, MAR, null, FEB).expiresAt());
        // A paid order with no started flag at all is PAYMENT_CONFIRMED.
        assertEquals(PAYMENT_CONFIRMED, state("paid", JAN, null, FEB));
        // Marked started yet beginning on Feb 15, after the FEB clock: the flag and the date
        // disagree, giving UNCONFIRMED.
        assertEquals(UNCONFIRMED, state("paid", "2025-02-15T00:00:00Z", true, FEB));
        // Only the paid_not_started payment state with a future start and started=false gives
        // SCHEDULED.
        assertEquals(SCHEDULED, state("paid_not_started", "2025-02-15T00:00:00Z", false, FEB));
        // At APRIL the March expiry has passed, so the order is EXPIRED.
        assertEquals(EXPIRED, state("paid", JAN, false, APRIL));
    }

    @Test
    public void fulfillmentNeedsTheExactOrderPlanAndExpiry() throws Exception {
        // The projected expiry 08:00+08:00 on March 1 is the same instant as MAR. The first
        // assertion passes, so the expiry is compared as an instant, not as text.
        JSONObject order = new JSONObject("{payment_state:paid,fulfillment:{fulfillment_state:confirmed,order_id:o1,"
                + "projected_plan_code:gv_3m,projected_expires_at:'2025-03-01T08:00:00+08:00'}}");
        JSONObject entitlement = new JSONObject("{active:true,subscription:{plan:gv_3m,expires_at:'" + MAR + "'}}");
        Instant now = Instant.ofEpochMilli(FEB);
        // Only the order id o1 named in the fulfillment matches; o2 fails.
        assertTrue(ExactOrderFulfillment.confirmed("o1", "", order, entitlement, now));
        assertFalse(ExactOrderFulfillment.confirmed("o2", "", order, entitlement, now));
        // With now equal to the expiry the check fails, so the expiry must lie strictly after now.
        assertFalse(ExactOrderFulfillment.confirmed("o1", "", order, entitlement, Instant.parse(MAR)));
        // An operation id asked for but absent from the fulfillment fails. Once operation_id is
        // set, "op" passes and an empty request fails, so both sides must agree.
        assertFalse(ExactOrderFulfillment.confirmed("o1", "op", order, entitlement, now));
        JSONObject fulfillment = order.getJSONObject("fulfillment").put("operation_id", "op");
        assertTrue(ExactOrderFulfillment.confirmed("o1", "op", order, entitlement, now));
        assertFalse(ExactOrderFulfillment.confirmed("o1", "", order, entitlement, now));
        // A projected plan that differs from the entitlement's gv_3m fails even with matching ids.
        fulfillment.put("projected_plan_code", "gv_1m");
        assertFalse(ExactOrderFulfillment.confirmed("o1", "op", order, entitlement, now));
    }
}
