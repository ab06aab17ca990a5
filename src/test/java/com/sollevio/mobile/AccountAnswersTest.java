package com.sollevio.mobile;

import static com.sollevio.mobile.AccountDeletionReceipt.State.*;
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountAnswersTest {
    private static JSONArray devices(String... ids) throws Exception {
        JSONArray devices = new JSONArray();
        for (String id : ids) devices.put(new JSONObject().put("device_id", id));
        return devices;
    }

    private static JSONObject me(String key, Object value) throws Exception {
        return new JSONObject().put("id", 42).put("status", "active").put("account_code", "GV-1").put(key, value);
    }

    @Test
    public void accountOverviewNeedsTheWholeProfileAndDeviceList() throws Exception {
        AccountOverview overview = AccountOverview.parse(me("email", " a@b.example "), devices("d1", "d2"), "fallback");
        assertEquals("a@b.example", overview.displayIdentity);
        assertEquals(2, overview.registeredDevices);
        assertEquals("fallback", AccountOverview.parse(me("account_code", JSONObject.NULL), devices(), "fallback").displayIdentity);
        JSONObject[] bad = {me("id", 4.5), me("id", "42"), me("status", "disabled"), me("email", 7), me("account_name", "a\u0007")};
        for (JSONObject profile : bad) {
            assertThrows(IllegalArgumentException.class, () -> AccountOverview.parse(profile, devices(), ""));
        }
        JSONArray[] badDevices = {null, devices("d1", "d1"), new JSONArray().put(new JSONObject())};
        for (JSONArray list : badDevices) {
            assertThrows(IllegalArgumentException.class, () -> AccountOverview.parse(me("email", ""), list, ""));
        }
    }

    private static final String SAVED = "123e4567-e89b-12d3-a456-426614174000";

    @Test
    public void deviceReleaseReusesItsRequestAndChecksReceipts() throws Exception {
        assertTrue(DeviceReleaseReceipt.attempt("", false, () -> SAVED).needsSave());
        assertTrue(DeviceReleaseReceipt.attempt(SAVED, true, () -> { throw new AssertionError(); }).queryOnly());
        assertThrows(IllegalStateException.class, () -> DeviceReleaseReceipt.attempt("", true, () -> SAVED));
        assertThrows(IllegalArgumentException.class, () -> DeviceReleaseReceipt.attempt("1-1-1-1-1", false, () -> SAVED));
        assertThrows(IllegalArgumentException.class, () -> DeviceReleaseReceipt.attempt("", false, () -> "1-1-1-1-1"));
        JSONObject done = new JSONObject().put("device_id", "d1").put("request_id", SAVED).put("status", "completed")
                .put("seat_released", true).put("node_revocation", "completed");
        assertTrue(DeviceReleaseReceipt.completed(done, "d1", SAVED));
        assertFalse(DeviceReleaseReceipt.completed(done, "d2", SAVED));
        JSONObject reconciled = done.put("status", "reconciled_removed").put("original_request_status", "unknown")
                .put("reconciliation_contract", "gv-device-release-state-v1").put("device_status", "disabled")
                .put("released_by_user", true).put("seat_generation", 3);
        assertTrue(DeviceReleaseReceipt.reconciledRemoved(reconciled, "d1", SAVED, true));
        assertFalse(DeviceReleaseReceipt.reconciledRemoved(reconciled, "d1", SAVED, false));
        assertFalse(DeviceReleaseReceipt.reconciledRemoved(reconciled.put("seat_generation", 2.5), "d1", SAVED, true));
        assertTrue(DeviceReleaseReceipt.key(" Bob", SAVED).startsWith(DeviceReleaseReceipt.scope("bob")));
    }

    @Test
    public void deletionReceiptCompletesOnlyWithAllRevocations() throws Exception {
        JSONObject reply = new JSONObject().put("request_id", "r1").put("status", "completed")
                .put("login_sessions_revoked", true).put("vpn_access_revoked", true).put("personal_profile_erased", true);
        assertEquals(COMPLETED, AccountDeletionReceipt.state(reply, "r1"));
        assertEquals(UNKNOWN, AccountDeletionReceipt.state(reply, "r2"));
        assertEquals(PENDING, AccountDeletionReceipt.state(reply.put("vpn_access_revoked", "true"), "r1"));
        assertEquals(UNKNOWN, AccountDeletionReceipt.state(reply.put("status", "failed"), "r1"));
    }

    @Test
    public void emailChallengeConfirmsAShapedCodeBeforeItExpires() throws Exception {
        JSONObject issued = new JSONObject().put("challenge_id", "abcdefgh" + "x".repeat(24))
                .put("request_reference", "abcdefgh").put("expires_in", 60);
        EmailVerificationChallenge challenge = EmailVerificationChallenge.issued(issued, " A@B.example ", 1000);
        JSONObject confirmation = challenge.confirmation("a@b.example", "\u0661\u0662\u0663 \u0664\u0665\u0666", 1000);
        assertEquals("123456", confirmation.getString("code"));
        assertEquals("a@b.example", confirmation.getString("email"));
        assertEquals(1, challenge.remainingSeconds(60_999));
        assertFalse(challenge.usable("a@b.example", "123456", 61_000));
        assertFalse(challenge.usable("c@b.example", "123456", 1000));
        assertFalse(challenge.usable("a@b.example", "1234567", 1000));
        JSONObject[] bad = {new JSONObject(issued.toString()).put("request_reference", "abcdefgX"),
                new JSONObject(issued.toString()).put("expires_in", 59), new JSONObject(issued.toString()).put("expires_in", 60.5)};
        for (JSONObject reply : bad) {
            assertThrows(IllegalArgumentException.class, () -> EmailVerificationChallenge.issued(reply, "a@b.example", 0));
        }
        assertThrows(IllegalArgumentException.class, () -> EmailVerificationChallenge.issued(issued, "a@b", 0));
    }
}
