package com.sollevio.mobile;

import static com.sollevio.mobile.BillingReview.Outcome.*;
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private static JSONArray orders(String... idStatePlan) throws Exception {
        JSONArray orders = new JSONArray();
        for (int i = 0; i < idStatePlan.length; i += 3) {
            orders.put(new JSONObject().put("order_id", idStatePlan[i]).put("payment_state", idStatePlan[i + 1])
                    .put("plan_code", idStatePlan[i + 2]));
        }
        return orders;
    }

    @Test
    public void billingReviewFindsTheOrderChangedSinceCapture() throws Exception {
        JSONObject baseline = BillingReview.capture(orders("a", "paid", "gv_1m", "b", "pending", "gv_3m"));
        JSONArray after = orders("a", "paid", "gv_1m", "b", "paid", "gv_3m");
        assertEquals(PAID_SYNCING, BillingReview.inspect(baseline, after, true));
        assertEquals("b", BillingReview.singleNewPaidOrder(baseline, after));
        assertEquals("c", BillingReview.singleNewPendingOrder(baseline, orders("c", "pending", "", "b", "pending", "gv_3m")));
        assertEquals("b", BillingReview.latestPaidForChangedCheckout(orders("b", "paid", "", "a", "expired", "")));
    }

    @Test
    public void billingReviewRules() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> BillingReview.capture(orders(" ", "paid", "")));
        JSONObject baseline = BillingReview.capture(orders("a", "paid", "gv_1m", "b", "pending", "gv_3m"));
        assertEquals(UNKNOWN, BillingReview.inspect(null, orders(), false));
        assertEquals(NO_CHANGE, BillingReview.inspect(baseline, orders("a", "expired", "gv_1m"), false));
        JSONArray upgraded = orders("a", "paid", "gv_1m");
        upgraded.getJSONObject(0).put("active_plan_code", "gv_12m");
        assertEquals(PAID_SYNCING, BillingReview.inspect(baseline, upgraded, false));
        assertEquals("", BillingReview.singleNewPaidOrder(baseline, upgraded));
        assertEquals(SCHEDULED, BillingReview.inspect(baseline, orders("c", "paid_not_started", ""), false));
        assertEquals(NEEDS_REVIEW, BillingReview.inspect(baseline, orders("c", "revoked", ""), false));
        assertEquals(UNKNOWN, BillingReview.inspect(baseline, orders("c", "", ""), false));
        assertEquals("", BillingReview.singleNewPaidOrder(baseline, orders("c", "paid", "", "d", "paid", "")));
        assertEquals("", BillingReview.singleNewPaidOrder(baseline, orders("c", "paid", "", "a", "expired", "gv_1m")));
        assertEquals("", BillingReview.singleNewPendingOrder(baseline, orders("c", "pending", "", "d", "pending", "")));
        assertEquals("", BillingReview.latestPaidForChangedCheckout(orders("b", "paid", "", "a", "pending", "")));
        assertEquals("", BillingReview.latestPaidForChangedCheckout(orders("b", "expired", "", "a", "paid", "")));
    }

    private static final String FLOW = "F".repeat(43), OP = "upgrade_" + "a".repeat(32), ORDER = "order_" + "b".repeat(32);

    @Test
    public void upgradeFlowTargetsOnlyItsOwnLiveFeed() throws Exception {
        UpgradeFlowReference flow = UpgradeFlowReference.issued(new JSONObject().put("flow_id", FLOW));
        JSONObject feed = new JSONObject().put("flow_id", FLOW).put("expires_at_epoch", 2000L)
                .put("state", "quoted").put("operation_id", OP).put("order_id", ORDER);
        assertEquals(ORDER, flow.target(feed, 1000).order);
        assertNull(UpgradeFlowReference.issued(new JSONObject()));
        assertThrows(IllegalArgumentException.class, () -> UpgradeFlowReference.issued(new JSONObject().put("flow_id", "F")));
        assertNull(flow.target(feed, 0));
        assertNull(flow.target(feed, 2000));
        String[][] changed = {{"expires_at_epoch", "3000"}, {"state", "paid"}, {"flow_id", "G".repeat(43)}, {"order_id", "order_1"}};
        for (String[] change : changed) assertNull(flow.target(new JSONObject(feed.toString()).put(change[0], change[1]), 1000));
    }

    private static JSONObject obligation(String recovery, String operation) throws Exception {
        return new JSONObject().put("state", "exact_proof_required").put("recovery_ref", recovery.repeat(64))
                .put("operation_id", operation).put("order_id", ORDER);
    }

    @Test
    public void lostUpgradeRecoveryAcceptsOnlyACompleteList() throws Exception {
        JSONObject body = new JSONObject().put("complete", true).put("empty_is_not_completion", true).put("payment_confirmed", false)
                .put("obligations", new JSONArray().put(obligation("1", OP)).put(obligation("2", "upgrade_" + "c".repeat(32))));
        assertEquals(OP, LostUpgradeRecovery.targets(body).get(0).operation);
        assertEquals(2, LostUpgradeRecovery.targets(body).size());
        Object[][] changed = {{"extra", 1}, {"payment_confirmed", "false"}, {"obligations", new JSONArray()},
                {"obligations", new JSONArray().put(obligation("1", OP)).put(obligation("2", OP))},
                {"obligations", new JSONArray().put(obligation("1", OP).put("note", ""))}};
        for (Object[] change : changed) {
            assertNull(LostUpgradeRecovery.targets(new JSONObject(body.toString()).put((String) change[0], change[1])));
        }
    }
}
