package com.sollevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static JSONObject plans(String plans) throws Exception {
        return new JSONObject("{\"currency\":\"usd\",\"website_checkout_enabled\":true,\"plans\":[" + plans + "]}");
    }

    private static String plan(String code, Object cents, int count, String interval) {
        return "{\"code\":\"" + code + "\",\"amount_cents\":" + cents + ",\"interval_count\":" + count
                + ",\"interval\":\"" + interval + "\"}";
    }

    private static void badCatalog(String plans, String message) {
        assertEquals(message, assertThrows(IllegalArgumentException.class,
                () -> PlanCatalog.parse(plans(plans))).getMessage());
    }

    @Test
    public void planCatalogSortsPlansAndGatesCheckout() throws Exception {
        PlanCatalog.Result result = PlanCatalog.parse(plans(
                plan("gv_12m", 4999, 1, "year") + "," + plan("gv_1m", 999, 1, "month")));
        assertEquals(List.of(new PlanCatalog.Item("gv_1m", 1, 999), new PlanCatalog.Item("gv_12m", 12, 4999)),
                result.items());
        assertTrue(PlanCatalog.canCheckout(result, "gv_12m"));
        assertTrue(PlanCatalog.canCheckout(result, ""));
        assertFalse(PlanCatalog.canCheckout(result, "gv_6m"));
        assertFalse(PlanCatalog.canCheckout(result, null));
        assertFalse(PlanCatalog.canCheckout(PlanCatalog.parse(plans(plan("gv_1m", 999, 1, "month"))
                .put("website_checkout_enabled", JSONObject.NULL)), ""));
        assertFalse(PlanCatalog.canCheckout(PlanCatalog.parse(plans("")), ""));
    }

    @Test
    public void planCatalogRejectsTheWholeListOnAnyBreak() throws Exception {
        assertThrows(IllegalArgumentException.class,
                () -> PlanCatalog.parse(plans("").put("currency", "eur")));
        String one = plan("gv_1m", 999, 1, "month");
        badCatalog(one + "," + one, "Unexpected plan");
        badCatalog(plan("gv_2m", 999, 2, "month"), "Unexpected plan");
        badCatalog(plan("gv_1m", 9.99, 1, "month"), "Non-integer price or period");
        badCatalog(plan("gv_1m", "\"999\"", 1, "month"), "Non-integer price or period");
        badCatalog(plan("gv_1m", 0, 1, "month"), "Invalid offer");
        badCatalog(plan("gv_1m", 999, 1, "week"), "Invalid offer");
        badCatalog(plan("gv_3m", 999, 1, "year"), "Period mismatch");
        badCatalog(String.join(",", java.util.Collections.nCopies(21, one)), "Too many plans");
    }

    private static JSONObject order(String id, String plan, String start, String expiry, String state)
            throws Exception {
        return new JSONObject().put("order_id", id).put("plan_code", plan).put("starts_at", start)
                .put("expires_at", expiry).put("payment_state", state).put("test_purchase", false)
                .put("purchase_at", JSONObject.NULL);
    }

    private static final String JAN = "2025-01-01T00:00:00Z", FEB = "2025-02-01T00:00:00Z";

    @Test
    public void playOrderHistoryReadsOrdersAndRejectsBadRows() throws Exception {
        List<PlayOrderHistory.Item> items = PlayOrderHistory.parse(new JSONObject().put("orders", new JSONArray()
                .put(order("GPA.1-2", "gv_1m", JAN, FEB, "trial").put("purchase_at", JAN))
                .put(order("GPA.3", "gv_12m", JAN, FEB, "paid"))));
        assertTrue(items.get(0).trial());
        assertEquals(JAN, items.get(0).purchasedAt().toString());
        assertNull(items.get(1).purchasedAt());
        JSONObject[] bad = {order("GPA.", "gv_1m", JAN, FEB, "paid"), order("GPA.1", "gv_24m_web", JAN, FEB, "paid"),
                order("GPA.1", "gv_1m", JAN, JAN, "paid"), order("GPA.1", "gv_1m", JAN, FEB, "refunded")};
        for (JSONObject row : bad) {
            assertThrows(IllegalArgumentException.class,
                    () -> PlayOrderHistory.parse(new JSONObject().put("orders", new JSONArray().put(row))));
        }
        JSONObject twice = order("GPA.1", "gv_1m", JAN, FEB, "paid");
        assertThrows(IllegalArgumentException.class,
                () -> PlayOrderHistory.parse(new JSONObject().put("orders", new JSONArray().put(twice).put(twice))));
    }

    private static final String BINDING = "ab".repeat(32);

    private static JSONObject store(boolean purchase, JSONArray products) throws Exception {
        return new JSONObject().put("enabled", true).put("package_name", "com.sollevio.mobile")
                .put("account_binding", BINDING).put("purchase_enabled", purchase).put("products", products);
    }

    private static JSONObject product(String id, String base, String offer) throws Exception {
        return new JSONObject().put("product_id", id).put("base_plan_id", base).put("offer_id", offer);
    }

    @Test
    public void storeCatalogAndTicketsMatchThisAppAndAccount() throws Exception {
        StorePurchaseContract.Catalog catalog = StorePurchaseContract.catalog(store(true, new JSONArray()
                .put(product("gv_vip", "monthly", "")).put(product("gv_vip", "monthly", "intro-1"))));
        assertTrue(catalog.purchaseEnabled());
        assertEquals("gv_vip/monthly/intro-1", catalog.products().get(1).key());
        assertFalse(StorePurchaseContract.catalog(store(false, new JSONArray())).purchaseEnabled());
        JSONObject[] bad = {store(true, new JSONArray()), store(true, new JSONArray().put(product("gv/vip", "monthly", ""))),
                store(true, new JSONArray().put(product("gv_vip", "m", "")).put(product("gv_vip", "m", ""))),
                store(true, new JSONArray()).put("enabled", "true"), store(false, new JSONArray()).put("package_name", "x"),
                store(false, new JSONArray()).put("account_binding", BINDING.toUpperCase())};
        for (JSONObject response : bad) {
            assertThrows(IllegalArgumentException.class, () -> StorePurchaseContract.catalog(response));
        }

        JSONObject ticket = new JSONObject().put("verified", true).put("package_name", "com.sollevio.mobile")
                .put("account_binding", BINDING).put("purchase_token_sha256", StorePurchaseContract.tokenHash("tok"))
                .put("entitlement_granted", true);
        assertTrue(StorePurchaseContract.granted(ticket, "tok", BINDING));
        assertFalse(StorePurchaseContract.verifiedForAccount(ticket, "other", BINDING));
        assertFalse(StorePurchaseContract.verifiedForAccount(ticket, "", "cd".repeat(32)));
        assertThrows(IllegalArgumentException.class, () -> StorePurchaseContract.verifiedForAccount(ticket, " ", BINDING));
        assertFalse(StorePurchaseContract.granted(ticket.put("entitlement_granted", "true"), "tok", BINDING));
    }

    @Test
    public void storeProviderAnswersUnavailable() {
        List<StoreSubscriptions.Status> seen = new ArrayList<>();
        StoreSubscriptions store = StoreBillingProvider.create(null, null, "com.sollevio.mobile",
                new StoreSubscriptions.Listener() {
                    @Override public void offers(List<StoreSubscriptions.Offer> offers) { throw new AssertionError(); }
                    @Override public void status(StoreSubscriptions.Status status) { seen.add(status); }
                });
        store.load();
        store.buy("gv_vip/monthly/");
        store.restore();
        assertFalse(store.canBuy("gv_vip/monthly/"));
        assertEquals(List.of(StoreSubscriptions.Status.UNAVAILABLE, StoreSubscriptions.Status.UNAVAILABLE,
                StoreSubscriptions.Status.UNAVAILABLE), seen);
    }

    @Test
    public void billingLoadRecordKeepsOnlyTheCurrentValidLoad() {
        FixedBillingLoadRecord record = new FixedBillingLoadRecord();
        long first = record.begin();
        record.record(first, true, 2, 3, 200, 0, 4, 1000L);
        assertEquals(new FixedBillingLoadRecord.Value(2, 3, 200, 0, 4, 1000L), record.snapshot());
        FixedBillingLoadRecord.Value empty = new FixedBillingLoadRecord.Value(0, 0, 0, 0, -1, 0L);
        long second = record.begin();
        assertEquals(empty, record.snapshot());
        record.record(first, true, 2, 3, 200, 0, 4, 1000L);
        record.record(second, false, 2, 3, 200, 0, 4, 1000L);
        record.record(second, true, 5, 3, 200, 0, 4, 1000L);
        record.record(second, true, 2, 3, 99, 0, 4, 1000L);
        assertEquals(empty, record.snapshot());
        record.record(second, true, 1, 1, 0, -3, -1, 1L);
        record.invalidate(first);
        assertEquals(1, record.snapshot().phase());
        record.invalidate(second);
        record.record(second, true, 1, 1, 0, 0, 0, 1L);
        assertEquals(empty, record.snapshot());
        assertTrue(FixedBillingLoadRecord.exactDumpRequest(new String[]{"gv-fixed-billing-load-v1"}));
        assertFalse(FixedBillingLoadRecord.exactDumpRequest(new String[]{"gv-fixed-billing-load-v1", "x"}));
    }
}
