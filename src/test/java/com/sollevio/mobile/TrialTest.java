package com.sollevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    private static final long HOUR = 3_600_000L, START = 1_735_689_600_000L;

    private static String at(long epoch) {
        return Instant.ofEpochMilli(epoch).toString();
    }

    /** A server status during the signup free hour, 10 minutes after it started. */
    private static JSONObject status(String state, long serverNow) throws Exception {
        return new JSONObject().put("active", true).put("subscription", new JSONObject().put("plan", "trial_2h")
                .put("status", "active").put("starts_at", at(START)).put("expires_at", at(START + HOUR)))
                .put("free_trial", new JSONObject().put("policy", "signup-1h-wait12h-v1").put("state", state)
                        .put("allowed_node", "SG01").put("allowed_protocol", "xray-reality")
                        .put("allowed_transport", "tcp").put("server_now", at(serverNow)).put("starts_at", at(START))
                        .put("expires_at", at(START + HOUR)).put("next_free_at", at(START + 13 * HOUR)));
    }

    @Test
    public void signupFreeHourMakesTheEntitlementUsableAndEnds() throws Exception {
        GvApi.Entitlement entitlement = new GvApi.Entitlement(new GvApi.Reply(status("active", START + HOUR / 6), START + HOUR / 6));
        assertTrue(entitlement.usable());
        assertEquals(SystemClock.elapsedRealtime() + 50 * 60_000, entitlement.deadline);
        SignupFreeWindow window = entitlement.signupWindow;
        long elapsed = window.observedElapsed;
        assertEquals(3000, window.remainingSeconds(elapsed));
        assertTrue(window.cooldown(elapsed + HOUR));
        assertEquals(12 * 3600 - 600, window.remainingSeconds(elapsed + HOUR));
        assertEquals(START + HOUR / 6, window.now(elapsed - 5000));
        TrialExpiryNotice notice = new TrialExpiryNotice();
        Object account = new Object();
        assertFalse(notice.observe(account, true, true, entitlement.plan, START + HOUR, START + HOUR / 6));
        assertTrue(notice.observe(account, true, false, entitlement.plan, START + HOUR, START + HOUR));
        assertTrue(notice.observe(account, true, false, entitlement.plan, START + HOUR, START + HOUR));
        notice.shown();
        assertFalse(notice.observe(account, true, false, entitlement.plan, START + HOUR, START + HOUR));
        assertFalse(notice.observe(new Object(), true, false, entitlement.plan, START + HOUR, START + HOUR));
    }

    @Test
    public void signupWindowRejectsDataOutsideItsPolicy() throws Exception {
        assertFalse(SignupFreeWindow.parse(new JSONObject(), 0).present);
        JSONObject paid = status("active", START);
        paid.getJSONObject("subscription").put("plan", "gv_1m");
        assertFalse(SignupFreeWindow.parse(paid, 0).present);
        JSONObject cooldown = status("cooldown", START + 2 * HOUR).put("subscription", JSONObject.NULL);
        assertEquals(START + 13 * HOUR, SignupFreeWindow.parse(cooldown, 0).boundary());
        JSONObject[] invalid = {status("active", START + HOUR), status("cooldown", START + 2 * HOUR),
                status("not_claimed", START).put("subscription", JSONObject.NULL), status("active", START),
                status("active", START), status("active", START), status("unknown", START)};
        invalid[2].getJSONObject("free_trial").put("server_now", "2025-01-01T00:00:00");
        invalid[3].getJSONObject("free_trial").put("next_free_at", at(START + 12 * HOUR));
        invalid[4].getJSONObject("free_trial").put("allowed_transport", "udp");
        invalid[5].getJSONObject("subscription").put("expires_at", at(START + 2 * HOUR));
        for (JSONObject status : invalid) {
            SignupFreeWindow window = SignupFreeWindow.parse(status, 0);
            assertTrue(window.present && !window.valid);
        }
    }

    @Test
    public void trialReviewAndPlanPresentationRules() throws Exception {
        GvApi.Entitlement trial = new GvApi.Entitlement(new GvApi.Reply(status("active", START), START));
        GvApi.Entitlement none = new GvApi.Entitlement(new GvApi.Reply(new JSONObject(), START));
        JSONObject granted = new JSONObject().put("state", "granted");
        assertEquals(R.string.trial_ready, TrialReview.message(granted, trial));
        assertEquals(R.string.trial_unavailable, TrialReview.message(granted, none));
        assertEquals(R.string.trial_device_used, TrialReview.message(new JSONObject().put("state", "device_already_received"), none));
        assertEquals(0, TrialReview.message(new JSONObject().put("state", "existing_access"), none));
        assertEquals(R.string.trial_ready, TrialReview.displayMessage(R.string.no_active_plan, R.string.trial_ready));
        assertEquals(R.string.trial_device_used, TrialReview.displayMessage(R.string.trial_device_used, R.string.trial_ready));
        assertTrue(PlanPresentation.free(" Trial_2h "));
        assertFalse(PlanPresentation.free("freedom"));
        assertTrue(PlanPresentation.freePresentation(true, false, false, " "));
        assertFalse(PlanPresentation.freePresentation(true, true, false, "free"));
        assertEquals(PlanPresentation.Entry.LOADING, PlanPresentation.entry(false, false, "gv_1m"));
        assertEquals(PlanPresentation.Entry.LOADING, PlanPresentation.entry(true, true, " "));
        assertEquals(PlanPresentation.Entry.SUBSCRIBE, PlanPresentation.entry(true, true, "trial_2h"));
        assertEquals(PlanPresentation.Entry.RENEW, PlanPresentation.entry(true, true, "gv_1m"));
    }

    @Test
    public void copyFollowsTheAppLanguageWithEnglishFallback() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("Free hour left", SignupWindowCopy.label(app, 0));
        assertEquals("", SignupWindowCopy.ended(app, 3));
        assertEquals("Cancel", OriginalUiCopy.text(app, "取消"));
        assertEquals("missing", OriginalUiCopy.text(app, "missing"));
        assertEquals("VPN connection", OriginalUiCopy.document(app, "vpn_disclosure").optString("title"));
        assertThrows(IllegalStateException.class, () -> OriginalUiCopy.document(app, "missing"));
        assertThrows(IllegalArgumentException.class, () -> OriginalTrialCopy.text(app, "missing"));
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("秒", SignupWindowCopy.suffix(app));
        assertTrue(OriginalTrialCopy.text(app, "trial_offer").startsWith("新账号"));
        assertEquals("取消", OriginalUiCopy.text(app, "取消"));
        RuntimeEnvironment.setQualifiers("fr");
        assertEquals("Next free hour in", SignupWindowCopy.label(app, 1));
        assertTrue(OriginalTrialCopy.text(app, "trial_offer").startsWith("New accounts"));
    }
}
