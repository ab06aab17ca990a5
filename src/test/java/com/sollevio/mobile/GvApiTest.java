/*
 * Exercises GvApi against the control API served by ControlStandIn, started fresh and signed out
 * before each test. Calls pass a seeded account's token; a Reply carries the parsed JSON object
 * and the server's time, failures arrive as ApiException with status and detail, and friendly()
 * turns any failure into a string resource. Entitlement reads the /api/entitlement reply into
 * plan, state, signup window and a deadline on the SystemClock.elapsedRealtime scale.
 */
package com.sollevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GvApiTest {
    private Context context;

    @Before
    public void standIn() throws Exception {
        // Installs the keystore and starts the API before each test, so the Context belongs to a
        // signed-out app.
        context = ControlStandIn.start();
    }

    @Test
    public void callSendsTheTokenAndReadsTheServerTime() throws Exception {
        long before = Instant.now().toEpochMilli();
        GvApi.Reply reply = new GvApi(context).call("GET", "/api/me", null, ControlStandIn.token("Ada"));
        assertEquals(1001, reply.object().getLong("id"));
        assertEquals("ada@example.org", reply.object().getString("email"));
        // serverTime comes from the reply, so only its closeness to the local clock, within one
        // minute, is checked.
        assertTrue(Math.abs(reply.serverTime - before) < 60_000);
    }

    @Test
    public void errorStatusIsAnApiExceptionWithItsFriendlyMessage() throws Exception {
        GvApi api = new GvApi(context);
        // A token the server never issued gets status 401, which friendly() maps to the sign-in
        // message.
        GvApi.ApiException signedOut = assertThrows(GvApi.ApiException.class,
                () -> api.call("GET", "/api/me", null, "never-issued"));
        assertEquals(401, signedOut.status);
        assertEquals(context.getString(R.string.api_login), GvApi.friendly(context, signedOut));
        GvApi.ApiException bound = assertThrows(GvApi.ApiException.class, () -> api.call("POST",
                "/api/account/recovery-email/code", new org.json.JSONObject().put("email", "new@example.org"),
                ControlStandIn.token("Ada")));
        // Ada's recovery email is already bound, so the server answers with this detail, which
        // friendly() maps to the duplicate message; a plain IOException gets the generic network
        // text.
        assertEquals("recovery email already bound", bound.detail);
        assertEquals(context.getString(R.string.api_duplicate), GvApi.friendly(context, bound));
        assertEquals(context.getString(R.string.network_request_failed),
                GvApi.friendly(context, new java.io.IOException("offline")));
    }

    @Test
    public void cancelledApiRefusesFurtherCalls() throws Exception {
        GvApi api = new GvApi(context);
        // After cancel() the next call throws InterruptedException instead of reaching the server.
        api.cancel();
        assertThrows(InterruptedException.class,
                () -> api.call("GET", "/api/me", null, ControlStandIn.token("Ada")));
    }

    @Test
    public void entitlementOfASubscription() throws Exception {
        GvApi.Entitlement paid = new GvApi.Entitlement(new GvApi(context).call(
                "GET", "/api/entitlement", null, ControlStandIn.token("Ada")));
        assertTrue(paid.active && paid.usable());
        assertEquals("gv_1m", paid.plan);
        assertFalse(paid.signupWindow.present);
        // Start and expiry lie 30 days apart, 2,592,000,000 ms.
        assertEquals(30L * 86_400_000L, paid.expiryEpoch - paid.startEpoch);
        // deadline is compared with elapsedRealtime, so it is a monotonic-clock time; 26 days
        // leaves slack below the 30.
        assertTrue(paid.deadline > SystemClock.elapsedRealtime() + 26L * 86_400_000L);
    }

    @Test
    public void entitlementOfAFreeTrialFollowsItsWindow() throws Exception {
        GvApi api = new GvApi(context);
        GvApi.Entitlement trial = new GvApi.Entitlement(
                api.call("GET", "/api/entitlement", null, ControlStandIn.token("Bo")));
        assertTrue(trial.active && trial.usable());
        assertEquals("trial_2h", trial.plan);
        assertTrue(trial.signupWindow.active(SystemClock.elapsedRealtime()));
        // For this trial, expiry is one hour after the signup window opened, and at most 50
        // minutes remain.
        assertEquals(3_600_000L, trial.expiryEpoch - trial.signupWindow.startEpoch);
        long left = trial.deadline - SystemClock.elapsedRealtime();
        assertTrue(left > 0 && left <= 50 * 60_000L);
        GvApi.Entitlement waiting = new GvApi.Entitlement(
                api.call("GET", "/api/entitlement", null, ControlStandIn.token("Hal")));
        // Hal's trial is used up: inactive, unusable, the window in cooldown and deadline 0.
        assertFalse(waiting.active || waiting.usable());
        assertTrue(waiting.signupWindow.cooldown(SystemClock.elapsedRealtime()));
        assertEquals(0L, waiting.deadline);
    }
}
