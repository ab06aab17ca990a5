/*
 * Runs the account deletion screen: it builds the password, consent, submit and status-query
 * controls, keeps a locally saved receipt for the deletion request, and reconciles that receipt
 * with the server. begin stops the VPN service and waits for it to report idle, saves a new
 * receipt, then send posts the request on the io executor. Background results return to the main
 * thread through post and reach apply, which schedules a status poll, runs local cleanup, or
 * reports an unconfirmed result. The progress, busy and submitting fields are main-thread state
 * that render reads to decide which controls show and are enabled.
 */
package com.sollevio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class AccountDeletionFlow {
    /**
     * current() gates every posted result and every status check; completed() is called only after
     * cleanup has cleared both the login session and the saved receipt.
     */
    interface Owner {
        boolean current();
        void completed();
    }

    private final Activity activity;
    private final ApiTransport api;
    private final ExecutorService io;
    private final SecureSession session;
    private final String access;
    private final String identity;
    private final Owner owner;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final LinearLayout body;
    private final PasswordInput password;
    private final CheckBox consent;
    private final Button submit;
    private final TextView status;
    private final Button query;
    /**
     * Non-null once a request id has been saved locally; the screen then switches from the submit
     * controls to the query button.
     */
    private SecureSession.DeletionProgress progress;
    /**
     * Set when the saved receipt cannot be read or saved, or belongs to another account; it keeps
     * submit disabled until recoverPreviousAccount clears it.
     */
    private boolean progressUnavailable;
    private boolean busy;
    /**
     * True from begin until a response or failure arrives, and exposed through blocksNavigation.
     */
    private boolean submitting;
    /**
     * Server-confirmed completion; it stays true if local cleanup fails, so a later query retries
     * cleanup instead of calling the server again.
     */
    private boolean completionVerified;
    /**
     * Counts automatic status checks; poll and schedule stop at 10, and the query button resets
     * it.
     */
    private int polls;
    private boolean alive = true;

    AccountDeletionFlow(Activity activity, ApiTransport api, ExecutorService io, SecureSession session,
            String access, String identity, Owner owner) {
        this.activity = activity;
        this.api = api;
        this.io = io;
        this.session = session;
        this.access = access;
        this.identity = identity;
        this.owner = owner;
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setLayoutDirection(AppLanguage.isRtl(activity)
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        body.addView(note(original("删除账号会永久移除个人资料及 VPN 使用权限，并退出所有装置，无法撤销。已有自动续费订阅需在原订阅渠道管理。")));
        password = new PasswordInput(activity, original("当前密码"),
                0xFF173F4E, 0xFFF4F7F5);
        // Caps the password at 256 characters before it is placed in the request body.
        password.editText().setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(256)
        });
        body.addView(password);
        consent = new CheckBox(activity);
        consent.setText(original("我确认永久删除此账号。"));
        consent.setTextColor(0xFF173F4E);
        GvTypography.size(consent, 14);
        // Touches are discarded while another window covers the checkbox, so consent cannot be
        // ticked through an overlay.
        consent.setFilterTouchesWhenObscured(true);
        body.addView(consent);
        submit = button(original("删除账号"), true);
        body.addView(submit);
        status = note("");
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(status);
        query = button(original("查询处理状态"), false);
        body.addView(query);
        consent.setOnCheckedChangeListener((button, checked) -> render());
        password.editText().addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) { render(); }
            public void afterTextChanged(Editable text) {}
        });
        submit.setOnClickListener(v -> confirm());
        query.setOnClickListener(v -> {
            // A manual query restarts the counter, so the polling that may follow gets another 10
            // checks.
            polls = 0;
            check();
        });
        // A failed read leaves progressUnavailable set, so no new request can be submitted.
        try {
            SecureSession.DeletionProgress saved = session.deletionProgress();
            if (saved != null) {
                // A pending receipt left by another account blocks new requests until it is resolved.
                if (!identity.isBlank() && !same(identity, saved.identity())) {
                    progressUnavailable = true;
                    status.setText(original("正在查询删除状态…"));
                    recoverPreviousAccount(saved);
                } else {
                    progress = saved;
                }
            }
        } catch (Exception error) {
            Log.w("GvDeletion", "local_progress_read=" + error.getClass().getSimpleName()
                    + " " + session.deletionProgressStorageState());
            status.setText(original("无法保存私有处理回执，本次未提交删除。"));
            progressUnavailable = true;
        }
        // FLAG_SECURE keeps the screen out of screenshots and the recent-apps preview; this class
        // never clears it.
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        render();
    }

    LinearLayout content() { return body; }
    boolean busy() { return busy; }
    boolean blocksNavigation() { return submitting; }
    boolean completionVerified() { return completionVerified; }

    /**
     * Trimmed and case-insensitive, so " Ab " matches "ab".
     */
    private boolean same(String first, String second) {
        return first.trim().equalsIgnoreCase(second.trim());
    }

    private String original(String text) { return OriginalUiCopy.text(activity, text); }

    private TextView note(String text) {
        TextView value = new TextView(activity);
        value.setText(text);
        GvTypography.size(value, 14);
        value.setTextColor(0xFF6C8994);
        value.setPadding(0, 12, 0, 12);
        return value;
    }

    private Button button(String text, boolean primary) {
        Button b = new Button(activity);
        GvControlStyle.button(b, primary);
        b.setText(text);
        return b;
    }

    /**
     * Submit needs the flow alive, no work in flight, a usable receipt store, no pending request,
     * a non-blank access token, consent, and at least one password character.
     */
    private void render() {
        boolean pending = progress != null;
        password.setVisibility(pending ? View.GONE : View.VISIBLE);
        consent.setVisibility(pending ? View.GONE : View.VISIBLE);
        submit.setVisibility(pending ? View.GONE : View.VISIBLE);
        query.setVisibility(pending ? View.VISIBLE : View.GONE);
        submit.setEnabled(alive && !busy && !progressUnavailable && !pending && !access.isBlank()
                && consent.isChecked() && password.editText().length() > 0);
        password.editText().setEnabled(!busy);
        consent.setEnabled(!busy);
        query.setEnabled(alive && !busy && pending);
    }

    private void message(String value) { status.setText(original(value)); }
    /**
     * Results from the executor are dropped once the flow is closed or the owner is no longer
     * current, so late callbacks never change this screen.
     */
    private void post(Runnable action) {
        ui.post(() -> {
            if (alive && owner.current()) action.run();
        });
    }

    /**
     * Queries with the old receipt's own token, because the stored request belongs to another
     * account.
     */
    private void recoverPreviousAccount(SecureSession.DeletionProgress previous) {
        io.submit(() -> {
            boolean settled;
            try {
                // Settled when the server reports the old request as fully completed.
                settled = AccountDeletionReceipt.state(api.call("GET", "/api/account/deletion/"
                        + Uri.encode(previous.request()), null, previous.token()).object(), previous.request())
                        == AccountDeletionReceipt.State.COMPLETED;
            } catch (Exception error) {
                // The request may never have been accepted; it is safe to drop only if the server says so.
                try {
                    // If the status lookup throws, the request may never have been accepted. It is
                    // dropped only when the reply echoes the same id, says the request was not
                    // accepted (an explicit false, not a missing key), and allows cancelling.
                    JSONObject withdrawal = api.call("GET", "/api/account/deletion/"
                            + Uri.encode(previous.request()) + "/withdrawal-status", null, previous.token()).object();
                    settled = previous.request().equals(withdrawal.optString("request_id"))
                            && Boolean.FALSE.equals(withdrawal.opt("original_request_accepted"))
                            && Boolean.TRUE.equals(withdrawal.opt("may_cancel_this_intent"));
                } catch (Exception ignored) {
                    // Any failure keeps the old receipt, and submit stays blocked.
                    settled = false;
                }
            }
            // Clearing is attempted only after the server settles the request; if clearing fails,
            // the block remains.
            boolean cleared = settled && session.clearDeletionProgress(previous.request());
            post(() -> {
                if (cleared) {
                    progressUnavailable = false;
                    status.setText("");
                } else {
                    status.setText(original("删除结果尚未确认，请查询处理状态，不要重复创建申请。"));
                }
                render();
            });
        });
    }

    private void confirm() {
        if (!submit.isEnabled()) return;
        new GvDialogBuilder(activity)
                .setTitle(original("永久删除账号？"))
                .setMessage(original("将退出所有装置，并删除此账号及其 VPN 使用权限，无法撤销。已有自动续费订阅需在原订阅渠道管理。"))
                .setPositiveButton(original("删除账号"), (dialog, which) -> begin())
                .setNegativeButton(original("取消"), null)
                .show();
    }

    private void begin() {
        // Checked again because the dialog can be confirmed after the state changes; a non-null
        // progress rules out a second request.
        if (!submit.isEnabled() || progress != null) return;
        // The password is held in a one-element array so the posted loop can wipe it on every
        // exit. Clearing the field also runs render through the text watcher.
        String[] secret = {password.editText().getText().toString()};
        password.editText().setText("");
        busy = true;
        submitting = true;
        render();
        GvVpnService.Snapshot state = GvVpnService.status;
        if (state.connected() || state.busy() || state.blocking()) {
            activity.startService(new Intent(activity, GvVpnService.class)
                    .setAction("com.sollevio.mobile.STOP"));
        }
        // Waits up to 12 seconds, rechecking every 100 ms, which gives at most about 120 checks
        // before giving up.
        long until = SystemClock.elapsedRealtime() + 12_000;
        ui.post(new Runnable() {
            public void run() {
                if (!alive || !owner.current()) {
                    secret[0] = "";
                    return;
                }
                if ("idle".equals(GvVpnService.status.phase)) {
                    try {
                        // A receipt already in storage routes to the catch block, so no second
                        // request is created.
                        if (session.deletionProgress() != null) {
                            throw new IllegalStateException("Pending request already exists");
                        }
                        // The receipt, with a fresh random id, the access token and the identity,
                        // is saved before the password is sent, so a lost response can still be
                        // traced by querying that id.
                        progress = new SecureSession.DeletionProgress(
                                UUID.randomUUID().toString(), access, identity);
                        session.saveDeletionProgress(progress);
                        render();
                        String value = secret[0];
                        secret[0] = "";
                        send(value);
                    } catch (Exception error) {
                        // Saving failed, so nothing was sent; submit stays blocked by
                        // progressUnavailable.
                        secret[0] = "";
                        progress = null;
                        busy = false;
                        submitting = false;
                        progressUnavailable = true;
                        message("无法保存私有处理回执，本次未提交删除。");
                        render();
                    }
                    return;
                }
                if (SystemClock.elapsedRealtime() < until) {
                    ui.postDelayed(this, 100);
                    return;
                }
                // The VPN never reported idle: the password is discarded and no receipt exists, so
                // the user must enter it again.
                secret[0] = "";
                busy = false;
                submitting = false;
                message("尚未确认完全断开。请点击重试断开；若仍无响应，请重启应用。");
                render();
            }
        });
    }

    private void send(String currentPassword) {
        message("正在提交删除请求…");
        // Captured so the request and the later apply call both use the same receipt, even if the
        // field changes meanwhile.
        SecureSession.DeletionProgress pending = progress;
        io.submit(() -> {
            JSONObject body = new JSONObject();
            try {
                body.put("request_id", pending.request())
                        .put("current_password", currentPassword)
                        .put("confirm_permanent_deletion", true);
                JSONObject response = api.call("POST", "/api/account/deletion", body, pending.token()).object();
                post(() -> apply(response, pending));
            } catch (Exception error) {
                post(() -> {
                    busy = false;
                    submitting = false;
                    // Only 400, 401, 403 or 422, together with a successful clear, counts as a
                    // rejected request. Other errors, including network failures, keep the
                    // receipt, because the server may have accepted the request.
                    if (error instanceof GvApi.ApiException && Set.of(400, 401, 403, 422)
                            .contains(((GvApi.ApiException) error).status)
                            && session.clearDeletionProgress(pending.request())) {
                        progress = null;
                        message("删除未受理，请核对当前密码和登录状态。");
                    } else {
                        message("删除结果尚未确认，请查询处理状态，不要重复创建申请。");
                    }
                    render();
                });
            } finally {
                // Removes the password from the request body whether the call succeeded or threw.
                body.remove("current_password");
            }
        });
    }

    private void apply(JSONObject response, SecureSession.DeletionProgress responseProgress) {
        // Drops a response for a receipt that is no longer current, such as a status reply that
        // arrives after cleanup.
        if (progress == null || !progress.request().equals(responseProgress.request())) return;
        busy = false;
        submitting = false;
        // PENDING queues another poll. UNKNOWN starts no automatic poll, so only the query button
        // checks again.
        switch (AccountDeletionReceipt.state(response, responseProgress.request())) {
            case PENDING -> {
                message("删除正在处理中，处理期间不再连接 VPN。");
                schedule();
            }
            case COMPLETED -> {
                completionVerified = true;
                cleanup();
            }
            case UNKNOWN -> message("删除结果尚未确认，请查询处理状态，不要重复创建申请。");
        }
        render();
    }

    private void cleanup() {
        if (!completionVerified || progress == null) return;
        // The two clears are joined with a short-circuiting and: if the session clear fails, the
        // receipt is kept and completed is not called.
        if (session.clearConfirmed() && session.clearDeletionProgress(progress.request())) {
            progress = null;
            owner.completed();
        } else {
            message("服务器已完成删除，本机登录清理尚未确认，请再次查询状态以完成清理。");
        }
    }

    private void check() {
        if (!alive || !owner.current() || busy || progress == null) return;
        // Completion is already known from the server, so only the local cleanup is retried.
        if (completionVerified) {
            cleanup();
            return;
        }
        busy = true;
        message("正在查询删除状态…");
        render();
        SecureSession.DeletionProgress pending = progress;
        io.submit(() -> {
            try {
                JSONObject response = api.call("GET", "/api/account/deletion/"
                        + Uri.encode(pending.request()), null, pending.token()).object();
                post(() -> apply(response, pending));
            } catch (Exception error) {
                post(() -> {
                    busy = false;
                    message("删除结果尚未确认，请查询处理状态，不要重复创建申请。");
                    render();
                });
            }
        });
    }

    private final Runnable poll = () -> {
        // The post-increment allows a check while polls runs from 0 to 9, so there are at most 10
        // automatic checks in a row.
        if (alive && progress != null && !busy && polls++ < 10) check();
    };

    /**
     * Removing the pending poll before posting keeps at most one queued; checks are spaced 2
     * seconds apart.
     */
    private void schedule() { if (polls < 10) { ui.removeCallbacks(poll); ui.postDelayed(poll, 2_000); } }
    /**
     * Hides the password and stops polling, but keeps the poll count, so resume continues from the
     * same count.
     */
    void pause() { PasswordInput.hideAll(body); ui.removeCallbacks(poll); }
    void resume() { if (alive && progress != null && polls < 10) schedule(); }

    void close() {
        if (!alive) return;
        alive = false;
        password.editText().setText("");
        // Drops every queued runnable, including begin's wait loop and any posted results.
        ui.removeCallbacksAndMessages(null);
    }
}
