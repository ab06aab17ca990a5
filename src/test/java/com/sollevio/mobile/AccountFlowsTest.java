/*
 * Drives the account flows reached from MainActivity's menu (account deletion, recovery-email
 * binding and password reset) under Robolectric, with ControlStandIn supplying accounts, tokens
 * and mailed codes. Each test signs in through ControlStandIn, opens a menu entry with open, fills
 * fields found by their hint text, and pumps the main looper with until while background calls
 * finish. The context, session and activity are shared within one test: start resets the static
 * VPN status, and signOut restarts ControlStandIn so no login carries into the next test. Labels
 * and hints are resolved through OriginalUiCopy, so lookups follow the copy the app displays.
 */
package com.sollevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Delete account, bind a recovery email and reset the password, from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest {
    private Context context;
    private SecureSession session;
    /**
     * Stays null until the first open call, so a test can sign in or save session state before the
     * activity exists.
     */
    private MainActivity activity;
    private View root;

    @Before
    public void start() throws Exception {
        context = ControlStandIn.start();
        session = new SecureSession(context);
        // GvVpnService.status is static, so each test starts from an idle snapshot rather than the
        // phase a previous test left.
        GvVpnService.status = new GvVpnService.Snapshot("idle");
    }

    /** Static state outlives a test in its sandbox: leave no login to the next one. */
    @After
    public void signOut() {
        ControlStandIn.restart();
    }

    /**
     * Starts MainActivity only on first use, then clicks the view two levels above the menu text
     * that matches label, and idles the looper so the chosen screen is built before the test looks
     * at it.
     */
    private void open(String label) {
        if (activity == null) {
            activity = MainActivityTest.start();
            root = MainActivityTest.root(activity);
        }
        ((View) TestViews.withText(MainActivityTest.menu(activity), label).getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the text OriginalUiCopy gives for a copy key, so comparisons match what the screen
     * shows.
     */
    private String copy(String text) {
        return OriginalUiCopy.text(context, text);
    }

    /** Runs the main looper, a quarter second at a time, while the flows' calls reach the stand-in. */
    private static void until(BooleanSupplier condition) throws Exception {
        // 400 rounds of 250 ms looper time plus 100 ms of real sleep allow about 100 s of looper
        // time and 40 s of wall time before the test fails.
        for (int round = 0; round < 400; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) return;
            // The real sleep gives background threads time to run, because idling the looper only
            // runs main-thread work.
            Thread.sleep(100);
        }
        fail("Not reached");
    }

    private boolean shows(String text) {
        return TestViews.texts(root).contains(text);
    }

    private boolean onMainScreen() {
        // The main screen counts as reached once a GvPowerButton is anywhere under root.
        return TestViews.first(root, GvPowerButton.class) != null;
    }

    private EditText field(String hint) {
        return field(root, copy(hint));
    }

    /**
     * Depth-first search that returns the first EditText, in child order, whose hint equals hint,
     * or null when none matches.
     */
    private static EditText field(View view, String hint) {
        if (view instanceof EditText text && hint.contentEquals(text.getHint())) return text;
        if (view instanceof android.view.ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                EditText found = field(group.getChildAt(index), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    private TextView button(String text) {
        return TestViews.withText(root, copy(text));
    }

    private void fillDeletion(String password) {
        // Enters the password and ticks the first CheckBox found under root.
        field("当前密码").setText(password);
        TestViews.first(root, CheckBox.class).setChecked(true);
    }

    private void confirmDeletion() {
        button("删除账号").performClick();
        // The delete button only opens a confirmation dialog; the request starts from its positive
        // button, and the idle runs the resulting main-thread work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks for a code to the address and waits until the challenge is shown. */
    private void requestCode(String address) throws Exception {
        // The code button can be missing or disabled right after the screen opens, so the test
        // waits until it can be pressed.
        until(() -> button("获取验证码") != null && button("获取验证码").isEnabled());
        field("邮箱地址").setText(address);
        button("获取验证码").performClick();
        until(this::challengeShown);
    }

    private boolean challengeShown() {
        // A challenge counts as shown once any text begins with the request-reference prefix from
        // the UI copy.
        return TestViews.texts(root).stream().anyMatch(text -> text.startsWith(copy("本次申请编号：")));
    }

    private static JSONObject deletion(String request, String password) throws Exception {
        // Request body for a direct deletion call, reusing one request id so the server can match
        // repeated attempts.
        return new JSONObject().put("request_id", request).put("current_password", password)
                .put("confirm_permanent_deletion", true);
    }

    /**
     * Deletion with a connected VPN: the service must be stopped first, progress kept during
     * processing, and the session cleared at the end.
     */
    @Test
    public void deleteAccountStopsTheVpnAndEndsSignedOut() throws Exception {
        ControlStandIn.signIn(context, "Eli", "eli@example.org");
        open(copy("删除账号"));
        fillDeletion("eli-password-1");
        // A real GvVpnService is created and connected with the test profile, so the deletion flow
        // has a running tunnel to stop.
        GvVpnService vpn = Robolectric.buildService(GvVpnService.class, new Intent(GvVpnService.ACTION_CONNECT)
                .putExtra(GvVpnService.EXTRA_PROFILE, GvVpnServiceTest.PROFILE)).create().startCommand(0, 1).get();
        until(() -> GvVpnService.status.connected());
        confirmDeletion();
        // Robolectric only records started services, so the test passes the recorded ACTION_STOP
        // intent to the service itself.
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(GvVpnService.ACTION_STOP, stop.getAction());
        vpn.onStartCommand(stop, 0, 2);
        until(() -> shows(copy("删除正在处理中，处理期间不再连接 VPN。")));
        // While deletion is pending, the saved progress holds the account's email as its identity;
        // after completion the token is empty and the progress is gone.
        assertEquals("eli@example.org", session.deletionProgress().identity());
        until(this::onMainScreen);
        assertEquals("", session.token());
        assertNull(session.deletionProgress());
    }

    /**
     * The bound address is typed with capitals and a trailing space, yet the mailed code and the
     * stored email use the trimmed lower-case form, and the token survives binding.
     */
    @Test
    public void bindRecoveryEmailWithTheMailedCode() throws Exception {
        String token = ControlStandIn.signIn(context, "Cy", "GV-1003");
        open(context.getString(R.string.ui_bind_recovery_email));
        requestCode("Cy@Example.org ");
        field("六位验证码").setText(ControlStandIn.mailedCode("cy@example.org"));
        button("验证并绑定邮箱").performClick();
        until(this::onMainScreen);
        assertEquals(token, session.token());
        assertEquals("cy@example.org", session.email());
    }

    /**
     * The reset starts without signing in; the test then proves through GvApi that only the new
     * password is accepted.
     */
    @Test
    public void resetPasswordThenTheNewOneIsTaken() throws Exception {
        open(context.getString(R.string.ui_reset_password));
        requestCode("dee@example.org");
        // The support button opens TvWebsiteCheckoutActivity and passes the public checkout
        // address as an extra.
        button("联系客服").performClick();
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(TvWebsiteCheckoutActivity.class.getName(), website.getComponent().getClassName());
        assertEquals("https://checkout-site.example/", website.getStringExtra("public_checkout"));
        field("六位验证码").setText(ControlStandIn.mailedCode("dee@example.org"));
        field("新密码（至少10个字符）").setText("dee-password-2");
        field("再次输入新密码").setText("dee-password-2");
        button("保存新密码").performClick();
        until(this::onMainScreen);
        GvApi api = new GvApi(context);
        String token = ControlStandIn.token("Dee");
        String request = UUID.randomUUID().toString();
        // The same request id is sent twice: the old password gets 403, and the new one yields a
        // PENDING deletion receipt.
        assertEquals(403, assertThrows(GvApi.ApiException.class, () -> api.call("POST",
                "/api/account/deletion", deletion(request, "dee-password-1"), token)).status);
        assertEquals(AccountDeletionReceipt.State.PENDING, AccountDeletionReceipt.state(api.call("POST",
                "/api/account/deletion", deletion(request, "dee-password-2"), token).object(), request));
    }

    @Test
    public void deletionRefusedOrBlockedByAnotherAccountsReceipt() throws Exception {
        ControlStandIn.signIn(context, "Gus", "gus@example.org");
        // A bare profile text drives the service to the error phase, and restsIdleOnceGone
        // confirms it settles before deletion is tried.
        GvVpnService refused = Robolectric.buildService(GvVpnService.class, new Intent(GvVpnService.ACTION_CONNECT)
                .putExtra(GvVpnService.EXTRA_PROFILE, "client\ndev tun\n")).create().startCommand(0, 1).get();
        until(() -> "error".equals(GvVpnService.status.phase));
        GvVpnServiceTest.restsIdleOnceGone(refused);
        open(copy("删除账号"));
        fillDeletion("not-the-password");
        confirmDeletion();
        // A refused password must start no service, save no progress and leave the form on screen.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        until(() -> shows(copy("删除未受理，请核对当前密码和登录状态。")));
        assertNull(session.deletionProgress());
        assertTrue(field("当前密码").isShown());

        String request = UUID.randomUUID().toString();
        String fay = ControlStandIn.token("Fay");
        // A deletion request is made for another account, and its progress is saved into this
        // session as if it had been left behind.
        new GvApi(context).call("POST", "/api/account/deletion", deletion(request, "fay-password-1"), fay);
        session.saveDeletionProgress(new SecureSession.DeletionProgress(request, fay, "fay@example.org"));
        activity.onBackPressed();
        open(copy("删除账号"));
        until(() -> shows(copy("删除结果尚未确认，请查询处理状态，不要重复创建申请。")));
        fillDeletion("gus-password-1");
        // While that receipt is unresolved the form is shown but the delete button stays disabled
        // and the progress is kept.
        assertFalse(button("删除账号").isEnabled());
        assertNotNull(session.deletionProgress());

        // A real pause before reopening, so the next status query sees a later state of the other
        // request.
        Thread.sleep(3000);
        activity.onBackPressed();
        open(copy("删除账号"));
        until(this::receiptSettled);
        fillDeletion("gus-password-1");
        assertTrue(button("删除账号").isEnabled());

        // Progress for a random request id under a third account's token must also be cleared
        // rather than block this account's deletion.
        session.saveDeletionProgress(new SecureSession.DeletionProgress(
                UUID.randomUUID().toString(), ControlStandIn.token("Ada"), "ada@example.org"));
        activity.onBackPressed();
        open(copy("删除账号"));
        until(this::receiptSettled);
    }

    /** The other account's receipt is cleared and the form offered again. */
    private boolean receiptSettled() {
        // Both the stored record and its IV must be gone, no status query may still be shown, and
        // the password field must be back.
        return session.deletionProgressStorageState().equals("record=false,iv=false")
                && !shows(copy("正在查询删除状态…")) && field("当前密码").isShown();
    }

    /**
     * Binding faults: a wrong code, an address edited while a code is requested, and a replaced
     * session token.
     */
    @Test
    public void bindingFaults() throws Exception {
        ControlStandIn.signIn(context, "Gus", "GV-1007");
        open(context.getString(R.string.ui_bind_recovery_email));
        requestCode("gus@example.org");
        String code = ControlStandIn.mailedCode("gus@example.org");
        // Picks a code that surely differs from the mailed one, so verification is rejected.
        field("六位验证码").setText(code.equals("000000") ? "111111" : "000000");
        button("验证并绑定邮箱").performClick();
        until(() -> shows(context.getString(R.string.ui_email_binding_unconfirmed)));

        activity.onBackPressed();
        // A full minute of looper time lets timers from the first attempt fire before the screen
        // is reopened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        open(context.getString(R.string.ui_bind_recovery_email));
        until(() -> button("获取验证码") != null && button("获取验证码").isEnabled());
        field("邮箱地址").setText("gus@example.org");
        button("获取验证码").performClick();
        // The address is changed while the request is in flight and restored afterwards, so even
        // the correct code must not bring back the challenge or enable the confirm button.
        field("邮箱地址").setText("gus.other@example.org");
        until(() -> field("六位验证码").isEnabled());
        field("邮箱地址").setText("gus@example.org");
        field("六位验证码").setText(ControlStandIn.mailedCode("gus@example.org"));
        assertFalse(challengeShown() || button("验证并绑定邮箱").isEnabled());

        activity.onBackPressed();
        // Saving a different token for the same account code, then opening binding, must end on
        // the main screen with the token cleared.
        session.save("s1007-gus-revoked", "GV-1007");
        open(context.getString(R.string.ui_bind_recovery_email));
        until(this::onMainScreen);
        assertEquals("", session.token());
    }
}
