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
    private static JSONObject me(String more) throws Exception {
        return new JSONObject("{id:42,status:active,account_code:GV-1," + more + "}");
    }

    @Test
    public void accountOverviewNeedsTheWholeProfileAndDeviceList() throws Exception {
        AccountOverview overview = AccountOverview.parse(me("email:' a@b.example '"), new JSONArray("[{device_id:d1},{device_id:d2}]"), "");
        assertEquals("a@b.example", overview.displayIdentity);
        assertEquals(2, overview.registeredDevices);
        assertEquals("fallback", AccountOverview.parse(me("account_code:null"), new JSONArray(), "fallback").displayIdentity);
        for (String more : new String[]{"id:4.5", "status:disabled", "email:7", "account_name:'a\\u0007'"}) {
            assertThrows(more, IllegalArgumentException.class, () -> AccountOverview.parse(me(more), new JSONArray(), ""));
        }
        for (String devices : new String[]{"[{device_id:d1},{device_id:d1}]", "[{}]"}) {
            assertThrows(IllegalArgumentException.class, () -> AccountOverview.parse(me("email:''"), new JSONArray(devices), ""));
        }
    }

    private static final String SAVED = "123e4567-e89b-12d3-a456-426614174000";

    @Test
    public void deviceReleaseReusesItsRequestAndChecksReceipts() throws Exception {
        assertTrue(DeviceReleaseReceipt.attempt("", false, () -> SAVED).needsSave());
        assertTrue(DeviceReleaseReceipt.attempt(SAVED, true, () -> { throw new AssertionError(); }).queryOnly());
        assertThrows(IllegalStateException.class, () -> DeviceReleaseReceipt.attempt("", true, () -> SAVED));
        assertThrows(IllegalArgumentException.class, () -> DeviceReleaseReceipt.attempt("1-1-1-1-1", false, () -> SAVED));
        JSONObject done = new JSONObject("{device_id:d1,request_id:'" + SAVED + "',status:completed,seat_released:true,node_revocation:completed}");
        assertTrue(DeviceReleaseReceipt.completed(done, "d1", SAVED));
        JSONObject reconciled = done.put("status", "reconciled_removed").put("original_request_status", "unknown")
                .put("reconciliation_contract", "gv-device-release-state-v1").put("device_status", "disabled")
                .put("released_by_user", true).put("seat_generation", 3);
        assertTrue(DeviceReleaseReceipt.reconciledRemoved(reconciled, "d1", SAVED, true));
        assertFalse(DeviceReleaseReceipt.reconciledRemoved(reconciled, "d1", SAVED, false));
        assertTrue(DeviceReleaseReceipt.key(" Bob", SAVED).startsWith(DeviceReleaseReceipt.scope("bob")));
    }

    @Test
    public void deletionReceiptCompletesOnlyWithAllRevocations() throws Exception {
        JSONObject reply = new JSONObject("{request_id:r1,status:completed,login_sessions_revoked:true,vpn_access_revoked:true,"
                + "personal_profile_erased:true}");
        assertEquals(COMPLETED, AccountDeletionReceipt.state(reply, "r1"));
        assertEquals(UNKNOWN, AccountDeletionReceipt.state(reply, "r2"));
        assertEquals(PENDING, AccountDeletionReceipt.state(reply.put("vpn_access_revoked", "true"), "r1"));
    }

    @Test
    public void emailChallengeConfirmsAShapedCodeBeforeItExpires() throws Exception {
        String issued = "{challenge_id:abcdefgh" + "x".repeat(24) + ",request_reference:abcdefgh,expires_in:60";
        EmailVerificationChallenge challenge = EmailVerificationChallenge.issued(new JSONObject(issued + "}"), " A@B.example ", 1000);
        JSONObject confirmation = challenge.confirmation("a@b.example", "\u0661\u0662\u0663 \u0664\u0665\u0666", 1000);
        assertEquals("123456", confirmation.getString("code"));
        assertEquals(1, challenge.remainingSeconds(60_999));
        assertFalse(challenge.usable("a@b.example", "123456", 61_000) || challenge.usable("c@b.example", "123456", 1000)
                || challenge.usable("a@b.example", "1234567", 1000));
        for (String more : new String[]{",request_reference:abcdefgX}", ",expires_in:59}", ",expires_in:60.5}"}) {
            assertThrows(IllegalArgumentException.class, () -> EmailVerificationChallenge.issued(new JSONObject(issued + more), "a@b.example", 0));
        }
        assertThrows(IllegalArgumentException.class, () -> EmailVerificationChallenge.issued(new JSONObject(issued + "}"), "a@b", 0));
    }
}
