/*
 * Checks the billing parsers and state holders: PlanCatalog, PlayOrderHistory,
 * StorePurchaseContract, StoreBillingProvider and FixedBillingLoadRecord. Small builders turn
 * short JSON fragments into whole replies, so each case changes one field and expects a parsed
 * value or an IllegalArgumentException for the whole input. The provider test builds a store from
 * null arguments, and the load-record test walks begin, record and invalidate to show that only
 * the current, valid load is kept.
 */
package com.sollevio.mobile;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static JSONObject plans(String plans) throws Exception {
        // Wraps plan fragments in a USD catalog with website checkout enabled; the keys and values
        // are left unquoted, which org.json accepts.
        return new JSONObject("{currency:usd,website_checkout_enabled:true,plans:[" + plans + "]}");
    }

    /**
     * cents is an Object so a case can pass a fraction or zero into amount_cents.
     */
    private static String plan(String code, Object cents, String interval) {
        return "{code:" + code + ",amount_cents:" + cents + ",interval_count:1,interval:" + interval + "}";
    }

    @Test
    public void planCatalogSortsPlansGatesCheckoutAndRejectsTheWholeListOnAnyBreak() throws Exception {
        PlanCatalog.Result result = PlanCatalog.parse(plans(plan("gv_12m", 4999, "year") + "," + plan("gv_1m", 999, "month")));
        // The yearly plan is listed first, yet items come back monthly first, with month counts of
        // 1 for month and 12 for year.
        assertEquals(List.of(new PlanCatalog.Item("gv_1m", 1, 999), new PlanCatalog.Item("gv_12m", 12, 4999)), result.items());
        // An empty plan code also passes, an unknown code does not, and no code passes when
        // website_checkout_enabled is absent.
        assertTrue(PlanCatalog.canCheckout(result, "gv_12m") && PlanCatalog.canCheckout(result, ""));
        assertFalse(PlanCatalog.canCheckout(result, "gv_6m"));
        assertFalse(PlanCatalog.canCheckout(PlanCatalog.parse(
                new JSONObject("{currency:usd,plans:[" + plan("gv_1m", 999, "month") + "]}")), ""));
        String one = plan("gv_1m", 999, "month");
        // Each entry breaks one rule: a duplicate code, fractional cents, zero cents, and gv_3m
        // billed yearly; any one of them rejects the whole list.
        String[] bad = {one + "," + one, plan("gv_1m", 9.99, "month"), plan("gv_1m", 0, "month"),
                plan("gv_3m", 999, "year")};
        for (String plans : bad) assertThrows(plans, IllegalArgumentException.class, () -> PlanCatalog.parse(plans(plans)));
        // A non-USD currency is refused even when there are no plans.
        assertThrows(IllegalArgumentException.class, () -> PlanCatalog.parse(plans("").put("currency", "eur")));
    }

    private static JSONObject orders(String... rows) throws Exception {
        List<String> json = new ArrayList<>();
        for (String row : rows) {
            // Each row text is spliced right after the order_id prefix, so it supplies the rest of
            // the id, its closing quote and any extra fields.
            json.add("{plan_code:gv_1m,starts_at:'2025-01-01T00:00:00Z',expires_at:'2025-02-01T00:00:00Z',"
                    + "payment_state:paid,test_purchase:false,order_id:'GPA." + row + "}");
        }
        return new JSONObject("{orders:[" + String.join(",", json) + "]}");
    }

    @Test
    public void playOrderHistoryReadsOrdersAndRejectsBadRows() throws Exception {
        List<PlayOrderHistory.Item> items = PlayOrderHistory.parse(orders("1-2',payment_state:trial", "3'"));
        // A trial row comes back with trial set and purchasedAt null.
        assertTrue(items.get(0).trial() && items.get(0).purchasedAt() == null);
        // Rejected cases: a repeated order id, an id that is only the prefix, a web plan code, and
        // an expiry equal to the start time.
        String[][] bad = {{"1'", "1'"}, {"'"}, {"1',plan_code:gv_24m_web"}, {"1',expires_at:'2025-01-01T00:00:00Z'"}};
        for (String[] rows : bad) assertThrows(IllegalArgumentException.class, () -> PlayOrderHistory.parse(orders(rows)));
    }

    /**
     * 64 lower-case characters; the upper-case form of the same binding is refused.
     */
    private static final String BINDING = "ab".repeat(32);

    private static JSONObject store(String more) throws Exception {
        return new JSONObject("{enabled:true,package_name:com.sollevio.mobile,purchase_enabled:true,account_binding:"
                + BINDING + ",products:[{product_id:gv_vip,base_plan_id:monthly,offer_id:''}]" + more + "}");
    }

    @Test
    public void storeCatalogAndTicketsMatchThisAppAndAccount() throws Exception {
        // A product key joins product, base plan and offer with slashes, so an empty offer leaves
        // a trailing slash.
        assertEquals("gv_vip/monthly/", StorePurchaseContract.catalog(store("")).products().get(0).key());
        // A catalog with purchases disabled may list no products.
        assertFalse(StorePurchaseContract.catalog(store(",purchase_enabled:false,products:[]")).purchaseEnabled());
        // Each change breaks one rule: no products while purchase is on, an upper-case base plan,
        // a duplicate product, a string boolean, and an upper-case binding.
        String[] bad = {",products:[]", ",products:[{product_id:a,base_plan_id:M,offer_id:''}]",
                ",products:[{product_id:a,base_plan_id:b,offer_id:''},{product_id:a,base_plan_id:b,offer_id:''}]",
                ",enabled:'true'", ",account_binding:" + BINDING.toUpperCase()};
        for (String change : bad) assertThrows(IllegalArgumentException.class, () -> StorePurchaseContract.catalog(store(change)));
        // The ticket carries tokenHash of the purchase token rather than the token; granted needs
        // the matching token, the same binding and a real boolean for entitlement_granted.
        JSONObject ticket = new JSONObject("{verified:true,package_name:com.sollevio.mobile,entitlement_granted:true}")
                .put("account_binding", BINDING).put("purchase_token_sha256", StorePurchaseContract.tokenHash("tok"));
        assertTrue(StorePurchaseContract.granted(ticket, "tok", BINDING));
        assertFalse(StorePurchaseContract.verifiedForAccount(ticket, "other", BINDING));
        assertFalse(StorePurchaseContract.granted(ticket.put("entitlement_granted", "true"), "tok", BINDING));
    }

    @Test
    public void storeProviderAnswersUnavailable() {
        List<StoreSubscriptions.Status> seen = new ArrayList<>();
        // Built from null arguments, the provider answers load, buy and restore with one
        // UNAVAILABLE each and must never deliver offers.
        StoreSubscriptions store = StoreBillingProvider.create(null, null, "com.sollevio.mobile", new StoreSubscriptions.Listener() {
            @Override public void offers(List<StoreSubscriptions.Offer> offers) { throw new AssertionError(); }
            @Override public void status(StoreSubscriptions.Status status) { seen.add(status); }
        });
        store.load();
        store.buy("");
        store.restore();
        assertEquals(Collections.nCopies(3, StoreSubscriptions.Status.UNAVAILABLE), seen);
    }

    @Test
    public void billingLoadRecordKeepsOnlyTheCurrentValidLoad() {
        FixedBillingLoadRecord record = new FixedBillingLoadRecord();
        FixedBillingLoadRecord.Value empty = record.snapshot();
        // begin returns the current load id and empties the snapshot, as the check after the
        // second begin shows.
        long first = record.begin();
        record.record(first, true, 2, 3, 200, 0, 4, 1000L);
        assertEquals(new FixedBillingLoadRecord.Value(2, 3, 200, 0, 4, 1000L), record.snapshot());
        long second = record.begin();
        assertEquals(empty, record.snapshot());
        // A record marked invalid is dropped, and so is the following one with phase 5.
        record.record(second, false, 2, 3, 200, 0, 4, 1000L);
        record.record(second, true, 5, 3, 200, 0, 4, 1000L);
        assertEquals(empty, record.snapshot());
        // Invalidating the older id leaves the current load open, so the next record lands even
        // with negative values.
        record.invalidate(first);
        record.record(second, true, 1, 1, 0, -3, -1, 1L);
        assertEquals(1, record.snapshot().phase());
        // Once the current id is invalidated, later records for it are ignored and the snapshot
        // stays empty.
        record.invalidate(second);
        record.record(second, true, 1, 1, 0, 0, 0, 1L);
        assertEquals(empty, record.snapshot());
    }
}
