/*
 * Robolectric tests of the signup free-hour trial. status builds a server reply around a fixed
 * START, and each test feeds variants of it to the entitlement, the free-window parser, the trial
 * expiry notice, the trial review and plan presentation helpers, and the localized copy lookups.
 * The tests share no state, though the last one changes the Robolectric locale qualifiers midway.
 */
package com.sollevio.mobile;

import static org.junit.Assert.*;

import android.content.Context;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    /**
     * NOW = START + 600 000 ms, which is ten minutes into the one-hour window that status
     * describes.
     */
    private static final long HOUR = 3_600_000L, START = 1_735_689_600_000L, NOW = START + HOUR / 6;

    private static String at(long epoch) {
        return "'" + Instant.ofEpochMilli(epoch) + "'";
    }

    /** A status in the signup free hour; trial and more override its fields. */
    private static JSONObject status(long serverNow, String trial, String more) throws Exception {
        // By default the subscription and the free trial both run from START to START + HOUR, and
        // next_free_at lies 12 hours after that end; server_now is the only default taken from an
        // argument.
        return new JSONObject("{active:true,subscription:{plan:trial_2h,status:active,starts_at:" + at(START) + ",expires_at:"
                + at(START + HOUR) + "},free_trial:{policy:signup-1h-wait12h-v1,allowed_node:SG01,allowed_protocol:xray-reality,"
                + "allowed_transport:tcp,state:active,server_now:" + at(serverNow) + ",starts_at:" + at(START) + ",expires_at:"
                + at(START + HOUR) + ",next_free_at:" + at(START + 13 * HOUR) + trial + "}" + more + "}");
    }

    @Test
    public void signupFreeHourMakesTheEntitlementUsableAndEnds() throws Exception {
        GvApi.Entitlement entitlement = new GvApi.Entitlement(new GvApi.Reply(status(NOW, "", ""), NOW));
        assertTrue(entitlement.usable());
        SignupFreeWindow window = entitlement.signupWindow;
        // Expectations are relative to observedElapsed, not to START or NOW: at NOW 50 minutes of
        // the hour remain, and one hour later next_free_at (START + 13 h) is 13 h − 70 min = 12 h
        // − 600 s away.
        long elapsed = window.observedElapsed;
        assertEquals(elapsed + 50 * 60_000, entitlement.deadline);
        assertEquals(12 * 3600 - 600, window.remainingSeconds(elapsed + HOUR));
        TrialExpiryNotice notice = new TrialExpiryNotice();
        Object account = new Object();
        // With the third argument true the notice stays quiet; with it false at the expiry time it
        // fires, and after shown() the same call returns false.
        assertFalse(notice.observe(account, true, true, entitlement.plan, START + HOUR, NOW));
        assertTrue(notice.observe(account, true, false, entitlement.plan, START + HOUR, START + HOUR));
        notice.shown();
        assertFalse(notice.observe(account, true, false, entitlement.plan, START + HOUR, START + HOUR));
    }

    @Test
    public void signupWindowRejectsDataOutsideItsPolicy() throws Exception {
        // An empty reply has no window, and a paid subscription plan hides the window even though
        // free_trial data is present. A cooldown read two hours in, with a null subscription,
        // still gives next_free_at as its boundary.
        assertFalse(SignupFreeWindow.parse(new JSONObject(), 0).present);
        assertFalse(SignupFreeWindow.parse(status(START, "", ",subscription:{plan:gv_1m}"), 0).present);
        assertEquals(START + 13 * HOUR, SignupFreeWindow.parse(status(START + 2 * HOUR, ",state:cooldown", ",subscription:null"), 0).boundary());
        // These cases are recognised as windows but marked invalid: active once server_now reaches
        // the hour's end, cooldown while the trial subscription is still shown, not_claimed with a
        // server_now lacking a zone, a next free time only 11 hours after the end, a udp
        // transport, and a subscription without its times.
        JSONObject[] invalid = {status(START + HOUR, "", ""), status(START + 2 * HOUR, ",state:cooldown", ""),
                status(START, ",state:not_claimed,server_now:'2025-01-01T00:00:00'", ",subscription:null"),
                status(START, ",next_free_at:" + at(START + 12 * HOUR), ""), status(START, ",allowed_transport:udp", ""),
                status(START, "", ",subscription:{plan:trial_2h,status:active}")};
        for (JSONObject status : invalid) {
            SignupFreeWindow window = SignupFreeWindow.parse(status, 0);
            assertTrue(window.present && !window.valid);
        }
    }

    @Test
    public void trialReviewAndPlanPresentationRules() throws Exception {
        GvApi.Entitlement trial = new GvApi.Entitlement(new GvApi.Reply(status(START, "", ""), START));
        GvApi.Entitlement none = new GvApi.Entitlement(new GvApi.Reply(new JSONObject(), START));
        JSONObject granted = new JSONObject("{state:granted}");
        // A granted review gives trial_ready only when the entitlement carries the trial; with an
        // empty entitlement the same grant becomes trial_unavailable.
        assertEquals(R.string.trial_ready, TrialReview.message(granted, trial));
        assertEquals(R.string.trial_unavailable, TrialReview.message(granted, none));
        assertEquals(R.string.trial_device_used, TrialReview.message(new JSONObject("{state:device_already_received}"), none));
        assertEquals(R.string.trial_ready, TrialReview.displayMessage(R.string.no_active_plan, R.string.trial_ready));
        // free trims the plan and ignores case, and it does not match on a prefix, since "freedom"
        // is not free.
        assertTrue(PlanPresentation.free(" Trial_2h ") && !PlanPresentation.free("freedom"));
        assertFalse(PlanPresentation.freePresentation(true, true, false, "free"));
        // A blank plan shows the loading entry, and a paid plan code shows renew.
        assertEquals(PlanPresentation.Entry.LOADING, PlanPresentation.entry(true, true, " "));
        assertEquals(PlanPresentation.Entry.RENEW, PlanPresentation.entry(true, true, "gv_1m"));
    }

    @Test
    public void copyFollowsTheAppLanguageWithEnglishFallback() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("Free hour left", SignupWindowCopy.label(app, 0));
        // The Chinese source text maps to the English app text under the default qualifiers.
        assertEquals("Cancel", OriginalUiCopy.text(app, "取消"));
        assertEquals("VPN connection", OriginalUiCopy.document(app, "vpn_disclosure").optString("title"));
        // An unknown key throws rather than falling back to some text.
        assertThrows(IllegalArgumentException.class, () -> OriginalTrialCopy.text(app, "missing"));
        // Qualifiers stay changed for the rest of this test: zh-rCN returns the Chinese strings,
        // and fr falls back to English.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("秒", SignupWindowCopy.suffix(app));
        assertTrue(OriginalTrialCopy.text(app, "trial_offer").startsWith("新账号"));
        RuntimeEnvironment.setQualifiers("fr");
        assertEquals("Next free hour in", SignupWindowCopy.label(app, 1));
    }
}
