/*
 * Robolectric tests of three order-tracking helpers. BillingReview compares a captured baseline of
 * order states with a later list, UpgradeFlowReference matches an issued flow id against an
 * upgrade feed, and LostUpgradeRecovery reads a list of recovery obligations. The JSON bodies use
 * org.json's lenient unquoted form.
 */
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
        // Arguments are read as id, payment_state, plan_code triples; a count that is not a
        // multiple of three throws ArrayIndexOutOfBoundsException.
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
        // Order b went from pending to paid, so the review reports paid and syncing and b is the
        // single new paid order. c is the only new pending order, and b is the only paid one for
        // latestPaid.
        assertEquals(PAID_SYNCING, BillingReview.inspect(baseline, after, true));
        assertEquals("b", BillingReview.singleNewPaidOrder(baseline, after));
        assertEquals("c", BillingReview.singleNewPendingOrder(baseline, orders("c", "pending", "", "b", "pending", "gv_3m")));
        assertEquals("b", BillingReview.latestPaidForChangedCheckout(orders("b", "paid", "", "a", "expired", "")));
    }

    @Test
    public void billingReviewRules() throws Exception {
        // A blank order id makes capture throw.
        assertThrows(IllegalArgumentException.class, () -> BillingReview.capture(orders(" ", "paid", "")));
        JSONObject baseline = BillingReview.capture(orders("a", "paid", "gv_1m", "b", "pending", "gv_3m"));
        // An order that merely expired is no change. A changed active_plan_code counts as paid and
        // syncing, and a new paid_not_started order is scheduled.
        assertEquals(NO_CHANGE, BillingReview.inspect(baseline, orders("a", "expired", "gv_1m"), false));
        JSONArray upgraded = orders("a", "paid", "gv_1m");
        upgraded.getJSONObject(0).put("active_plan_code", "gv_12m");
        assertEquals(PAID_SYNCING, BillingReview.inspect(baseline, upgraded, false));
        assertEquals(SCHEDULED, BillingReview.inspect(baseline, orders("c", "paid_not_started", ""), false));
        // An empty string means no single answer: two new paid orders, a new paid order beside the
        // baseline order now expired, or a paid order beside a pending one.
        assertEquals("", BillingReview.singleNewPaidOrder(baseline, orders("c", "paid", "", "d", "paid", "")));
        assertEquals("", BillingReview.singleNewPaidOrder(baseline, orders("c", "paid", "", "a", "expired", "gv_1m")));
        assertEquals("", BillingReview.latestPaidForChangedCheckout(orders("b", "paid", "", "a", "pending", "")));
    }

    private static final String OP = "upgrade_" + "a".repeat(32), ORDER = "order_" + "b".repeat(32);

    @Test
    public void upgradeFlowTargetsOnlyItsOwnLiveFeed() throws Exception {
        // The 43-character flow matches the feed at time 1000 and yields its order. A missing
        // flow_id gives null and a one-character id throws. At 2000, equal to expires_at_epoch,
        // the match fails, so expiry must lie strictly later than the given time.
        String flow = "F".repeat(43), feed = "{flow_id:" + flow + ",expires_at_epoch:2000,state:quoted,operation_id:" + OP + ",order_id:" + ORDER;
        UpgradeFlowReference reference = UpgradeFlowReference.issued(new JSONObject("{flow_id:" + flow + "}"));
        assertEquals(ORDER, reference.target(new JSONObject(feed + "}"), 1000).order);
        assertNull(UpgradeFlowReference.issued(new JSONObject()));
        assertThrows(IllegalArgumentException.class, () -> UpgradeFlowReference.issued(new JSONObject("{flow_id:F}")));
        assertNull(reference.target(new JSONObject(feed + "}"), 2000));
        // Each change alone breaks the match: the expiry given as a string, a state other than
        // quoted, or an order id of another form.
        for (String change : new String[]{"expires_at_epoch:'3000'", "state:paid", "order_id:order_1"}) {
            assertNull(change, reference.target(new JSONObject(feed + "," + change + "}"), 1000));
        }
    }

    private static String obligation(String recovery, String operation) {
        // The obligation is left open so callers can append fields and the closing brace; recovery
        // is repeated 64 times.
        return "{state:exact_proof_required,recovery_ref:'" + recovery.repeat(64) + "',operation_id:" + operation + ",order_id:" + ORDER;
    }

    @Test
    public void lostUpgradeRecoveryAcceptsOnlyACompleteList() throws Exception {
        String body = "{complete:true,empty_is_not_completion:true,payment_confirmed:false,obligations:[";
        String two = obligation("1", OP) + "}," + obligation("2", "upgrade_" + "c".repeat(32)) + "}]";
        assertEquals(OP, LostUpgradeRecovery.targets(new JSONObject(body + two + "}")).get(0).operation);
        // Rejected, giving null: payment_confirmed overridden as a string, an empty list, two
        // obligations sharing one operation id, and an extra note field.
        String[] bad = {two + ",payment_confirmed:'false'}", "]}",
                obligation("1", OP) + "}," + obligation("2", OP) + "}]}", obligation("1", OP) + ",note:''}]}"};
        for (String tail : bad) assertNull(tail, LostUpgradeRecovery.targets(new JSONObject(body + tail)));
    }
}
