/*
 * Builds and runs an on-screen form that either binds a recovery email to a signed-in account
 * (binding true) or resets a password with an emailed code (binding false). requestCode sends the
 * typed address on the io executor and keeps the returned EmailVerificationChallenge. complete
 * then posts the code, plus the new password when resetting. In binding mode it also reads /api/me
 * back before passing the address to the Owner. Every background result comes back through post,
 * which drops it once the flow is closed or the owner is no longer current. show starts the
 * once-per-second timer and the initial account read, the caller-supplied resendAt gates the send
 * button, and close ends the flow permanently.
 */
package com.sollevio.mobile;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class AccountEmailFlow {
  /**
   * Callbacks to the host: current() is checked before user actions and before any posted result
   * runs, expired follows a 401 while binding, linked may throw to lock the flow instead of
   * closing it, and reset runs after a password reset succeeds.
   */
  interface Owner {
    boolean current();
    void expired();
    void linked(String acceptedEmail) throws Exception;
    void reset(String acceptedEmail);
    default void support() {}
  }

  /**
   * Copies the typed text, the challenge and the status message so that restore can put them back.
   * In binding mode the password fields are null, so password and repeat are stored as empty
   * strings.
   */
  static final class Draft {
    final String email;
    final String code;
    final String password;
    final String repeat;
    final EmailVerificationChallenge challenge;
    final int message;

    Draft(AccountEmailFlow flow) {
      email = flow.email.getText().toString();
      code = flow.code.getText().toString();
      password = flow.password == null ? "" : flow.password.editText().getText().toString();
      repeat = flow.repeat == null ? "" : flow.repeat.editText().getText().toString();
      challenge = flow.challenge;
      message = flow.messageResource;
    }
  }

  private final Activity activity;
  private final boolean binding;
  private final ApiTransport api;
  private final ExecutorService io;
  private final String access;
  private final Owner owner;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Absolute elapsedRealtime in milliseconds before which another code may not be requested; it is
   * held in the caller's object rather than in this flow.
   */
  private final AtomicLong resendAt;
  private final LinearLayout body;
  private final TextView explanation;
  private final EditText email;
  private final Button send;
  private final TextView reference;
  private final TextView status;
  private final EditText code;
  private final PasswordInput password;
  private final PasswordInput repeat;
  private final TextView mismatch;
  private final Button confirm;
  private final Button support;
  private EmailVerificationChallenge challenge;
  private int messageResource;
  private boolean busy;
  /**
   * True only while the /api/me read started by show is pending; setBusy(false) clears it, so
   * blocksNavigation ignores that first read.
   */
  private boolean initialReadInFlight;
  private boolean alive = true;
  /**
   * False in binding mode until the account read succeeds, and set back to false to lock the flow
   * when a binding cannot be confirmed.
   */
  private boolean ready;
  /**
   * Set when the account already has an email; it keeps the send, confirm and input controls
   * disabled.
   */
  private boolean boundEmail;
  /**
   * Language key in effect at the last renderCopy, so refreshLanguageUi redraws only after the
   * language changes.
   */
  private String renderedLanguage = "";
  private final Runnable timer = new Runnable() {
    @Override public void run() {
      if (!alive) return;
      // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, 1 ms gives 1, and a
      // time already passed is clamped to 0 by max.
      final long remaining = Math.max(0L,
          (resendAt.get() - SystemClock.elapsedRealtime() + 999L) / 1000L);
      send.setText(busy ? original("处理中…")
          : remaining > 0L ? original("稍后重发 ") + remaining + "s"
          : original("获取验证码"));
      send.setEnabled(ready && !busy && !boundEmail && remaining == 0L);
      // Rerunning renderCopy each tick refreshes the challenge countdown and revalidates, so
      // confirm turns off once the challenge stops being usable.
      renderCopy();
      // Reschedules itself; pause, resume and dispose remove pending ticks so only one loop runs.
      ui.postDelayed(this, 1000L);
    }
  };

  AccountEmailFlow(Activity activity, ApiTransport api,
      ExecutorService io, String access, boolean binding, AtomicLong resendAt, Owner owner) {
    this.activity = activity; this.api = api; this.io = io; this.access = access; this.binding = binding; this.resendAt = resendAt; this.owner = owner;
    // Recovery mode can act at once; binding waits for show's account read to succeed.
    ready = !binding;
    body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setLayoutDirection(AppLanguage.isRtl(activity) ? LinearLayout.LAYOUT_DIRECTION_RTL : LinearLayout.LAYOUT_DIRECTION_LTR);
    explanation = note();
    body.addView(explanation);
    email = field(original("邮箱地址"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    email.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
    email.setFilters(new InputFilter[] { new InputFilter.LengthFilter(254) });
    send = new Button(activity);
    GvControlStyle.button(send, false);
    body.addView(send);
    reference = note();
    body.addView(reference);
    status = note();
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    code = field(original("六位验证码"), InputType.TYPE_CLASS_NUMBER);
    code.setAutofillHints("emailOTPCode");
    code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(64) });
    // The password inputs exist only in recovery mode, and password and repeat are null together,
    // so every password != null check also covers repeat.
    password = binding ? null : new PasswordInput(activity, original("新密码（至少10个字符）"), 0xFF173F4E, 0xFFF4F7F5);
    repeat = binding ? null : new PasswordInput(activity, original("再次输入新密码"), 0xFF173F4E, 0xFFF4F7F5);
    if (password != null) {
      password.editText().setAutofillHints("newPassword");
      repeat.editText().setAutofillHints("newPassword");
      for (EditText value : new EditText[] { password.editText(), repeat.editText() }) {
        value.setFilters(new InputFilter[] { new InputFilter.LengthFilter(256) });
      }
      body.addView(password);
      body.addView(repeat);
    }
    mismatch = note();
    body.addView(mismatch);
    body.addView(status);
    confirm = new Button(activity);
    GvControlStyle.button(confirm, true);
    body.addView(confirm);
    // Only password recovery offers a support contact.
    support = binding ? null : new Button(activity);
    if (support != null) {
      GvControlStyle.button(support, false);
      support.setText(original("联系客服"));
      support.setOnClickListener(ignored -> {
        if (!busy) owner.support();
      });
      body.addView(support);
    }

    send.setOnClickListener(ignored -> requestCode());
    confirm.setOnClickListener(ignored -> complete());
    TextWatcher valid = new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (confirm != null) validate();
      }
      @Override public void afterTextChanged(Editable s) {}
    };
    email.addTextChangedListener(valid);
    code.addTextChangedListener(valid);
    if (password != null) {
      password.editText().addTextChangedListener(valid);
      repeat.editText().addTextChangedListener(valid);
    }
    // The first renderCopy sets all texts and ends in validate, which leaves confirm disabled
    // until a challenge exists.
    renderCopy();
  }

  Draft snapshot() {
    return new Draft(this);
  }

  /**
   * A null draft is ignored. Setting the text fires the watchers, and the final renderCopy redraws
   * the restored challenge and message.
   */
  void restore(Draft draft) {
    if (draft == null) return;
    email.setText(draft.email);
    code.setText(draft.code);
    if (password != null) {
      password.editText().setText(draft.password);
      repeat.editText().setText(draft.repeat);
    }
    challenge = draft.challenge;
    messageResource = draft.message;
    renderCopy();
  }

  boolean busy() {
    return busy;
  }

  // The initial account read does not block navigation; later requests do
  // until they finish.
  boolean blocksNavigation() {
    return busy && !initialReadInFlight;
  }

  LinearLayout content() {
    return body;
  }

  private String original(String value) {
    return OriginalUiCopy.text(activity, value);
  }

  private TextView note() {
    TextView note = new TextView(activity);
    GvTypography.size(note, 14);
    note.setTextColor(0xFF6C8994);
    note.setPadding(0, dp(6), 0, dp(6));
    return note;
  }

  /**
   * Confirm is enabled only when the flow is alive, ready, idle and unbound, the challenge is
   * usable for the typed email and code right now, the two passwords are equal, and the new
   * password passes RegistrationInput.password. The mismatch note appears only once repeat has
   * text.
   */
  private void validate() {
    long now = SystemClock.elapsedRealtime();
    boolean typedChallenge = challenge != null
        && challenge.usable(email.getText().toString(), code.getText().toString(), now);
    boolean matches = password == null
        || password.editText().getText().toString().contentEquals(repeat.editText().getText());
    confirm.setEnabled(alive && ready && !busy && !boundEmail && typedChallenge && matches
        && (password == null || RegistrationInput.password(password.editText().getText().toString())));
    boolean noMatch = repeat != null && repeat.editText().length() > 0 && !matches;
    mismatch.setText(noMatch ? original("两次输入的新密码不一致。") : "");
    mismatch.setVisibility(noMatch ? View.VISIBLE : View.GONE);
    if (support != null) support.setEnabled(!busy);
  }

  private String tr(int resource) {
    return AppLanguage.text(activity, resource);
  }

  private void message(int resource) {
    messageResource = resource; renderCopy();
  }

  /**
   * Rebuilds every visible string for the current language. It then calls validate, so any text
   * change also refreshes the enabled state.
   */
  private void renderCopy() {
    renderedLanguage = AppLanguage.renderKey(activity);
    body.setLayoutDirection(AppLanguage.isRtl(activity) ? LinearLayout.LAYOUT_DIRECTION_RTL : LinearLayout.LAYOUT_DIRECTION_LTR);
    email.setHint(original("邮箱地址"));
    code.setHint(original("六位验证码"));
    confirm.setText(original(binding ? "验证并绑定邮箱" : "保存新密码"));
    if (password != null) {
      password.editText().setHint(original("新密码（至少10个字符）"));
      repeat.editText().setHint(original("再次输入新密码"));
    }
    explanation.setText(binding
        ? (boundEmail
            ? original("已绑定找回邮箱：") + email.getText() + "\n" + original("已有找回邮箱不能在此直接替换。")
            : original("验证一个你能收信的邮箱，忘记密码时可找回同一个账号。"))
        : original("recovery44:explanation"));
    // Shows the challenge reference with its seconds left, or the expired text once
    // remainingSeconds reaches 0. The row is hidden when there is no challenge.
    String referenceText = challenge == null ? "" : original("本次申请编号：") + this.challenge.reference + " · "
        + (challenge.remainingSeconds(SystemClock.elapsedRealtime()) == 0
        ? original("已过期，请重新获取") : this.challenge.remainingSeconds(SystemClock.elapsedRealtime()) + "s");
    reference.setText(referenceText);
    reference.setVisibility(referenceText.isEmpty() ? View.GONE : View.VISIBLE);
    // code_sent is stored as the message but shows nothing, like 0, so the status row stays hidden
    // after a successful send.
    status.setText(messageResource == 0 || messageResource == R.string.code_sent
        ? "" : tr(messageResource));
    status.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
    validate();
  }

  void refreshLanguageUi() {
    // Does nothing after close, or when the language key has not changed.
    if (alive && !AppLanguage.renderKey(activity).equals(renderedLanguage)) renderCopy();
  }

  private int dp(int value) {
    // Rounds to the nearest pixel: at density 2.75, dp(6) = 6*2.75+0.5 = 17.0, giving 17.
    return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
  }

  private EditText field(String hint, int type) {
    EditText field = new EditText(activity);
    field.setHint(hint);
    field.setInputType(type);
    field.setTextColor(0xFF173F4E);
    field.setHintTextColor(0xFF6C858E);
    field.setHighlightColor(0xFFCCE6E3);
    GvTypography.size(field, 14);
    field.setPadding(dp(12), dp(12), dp(12), dp(12));
    field.setBackground(GvControlStyle.field(activity));
    field.setSingleLine(true);
    // Turning off the platform's saved view state keeps field text, the email included, out of
    // instance state; state is carried through Draft instead.
    field.setSaveEnabled(false);
    field.setMinHeight(dp(48));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(7), 0, dp(7));
    body.addView(field, params);
    return field;
  }

  /**
   * Clears any message. In binding mode it marks the flow busy and reads /api/me before ready
   * becomes true.
   */
  void show() {
    // Keep the account email out of screenshots and the task switcher.
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    message(0);
    if (binding) {
      initialReadInFlight = true;
      setBusy(true);
      io.submit(() -> {
        try {
          JSONObject me = api.call("GET", "/api/me", null, access).object();
          // The email key must be present and must be either JSON null or a string; anything else
          // rejects the readback.
          if (!me.has("email")
              || !me.isNull("email") && !(me.opt("email") instanceof String)) {
            throw new IllegalStateException("Incomplete account readback");
          }
          // JSON null means no recovery email is bound yet, which is represented as an empty
          // address.
          final String current = me.isNull("email") ? "" : EmailVerificationChallenge.address(me.getString("email"));
          if (!current.isEmpty() && !EmailVerificationChallenge.validAddress(current)) {
            throw new IllegalStateException("Invalid account email readback");
          }
          post(() -> {
            ready = true; setBusy(false);
            // An account that already has an email shows it read-only and hides the code, send and
            // confirm controls.
            if (!current.isEmpty()) {
              boundEmail = true; email.setText(current); email.setEnabled(false);
              code.setVisibility(View.GONE); send.setVisibility(View.GONE); confirm.setVisibility(View.GONE);
              renderCopy();
            }
          });
        } catch (Exception error) {
          // On failure ready stays false, so sending and confirming remain disabled; a 401 also
          // ends the flow through failure.
          failure(error, R.string.ui_email_binding_readback_unconfirmed);
        }
      });
    }
    // Starts the ticking loop at once instead of waiting one second for the first update.
    timer.run();
  }

  void hideSecrets() {
    PasswordInput.hideAll(body);
  }

  /**
   * Hides password text and stops ticking while the screen is paused.
   */
  void pause() {
    hideSecrets();
    ui.removeCallbacks(timer);
  }

  void resume() {
    if (alive) {
      // Removing a pending tick before running one keeps a second loop from starting.
      ui.removeCallbacks(timer);
      timer.run();
    }
  }

  /**
   * Clearing busy also ends the initial-read state. The closing validate can disable confirm
   * further than the line above does.
   */
  private void setBusy(boolean value) {
    busy = value; if (!value) initialReadInFlight = false;
    email.setEnabled(!value && !boundEmail);
    code.setEnabled(!value && !boundEmail);
    confirm.setEnabled(ready && !value && !boundEmail);
    send.setEnabled(ready && !value && !boundEmail && SystemClock.elapsedRealtime() >= resendAt.get());
    if (password != null) {
      password.editText().setEnabled(!value);
      repeat.editText().setEnabled(!value);
    }
    validate();
  }

  private void post(Runnable action) {
    // Results that arrive after close, or while the owner is not current, are dropped without
    // running.
    ui.post(() -> { if (alive && owner.current()) action.run(); });
  }

  private void failure(Exception error, int resource) {
    post(() -> {
      setBusy(false); message(resource);
      // Only the binding flow closes on a 401; in recovery mode the message alone is shown.
      if (error instanceof GvApi.ApiException && ((GvApi.ApiException) error).status == 401 && binding) {
        // An expired session ends the binding flow and is handed to the owner.
        close(); owner.expired();
      }
    });
  }

  /**
   * Silently ignores requests while locked, busy, bound or cooling down, and only shows a message
   * for an invalid address.
   */
  private void requestCode() {
    if (!alive || !owner.current() || !ready || busy || boundEmail) return;
    long now = SystemClock.elapsedRealtime(); if (now < resendAt.get()) return;
    String address = EmailVerificationChallenge.address(email.getText().toString());
    if (!EmailVerificationChallenge.validAddress(address)) { message(R.string.invalid_email); return; }
    challenge = null;
    code.setText("");
    // The 60-second cooldown starts before the request, so a failed send still has to wait it out.
    // The old challenge and code are cleared first so they cannot be confirmed.
    message(0); setBusy(true); resendAt.set(now + 60_000L);
    io.submit(() -> {
      try {
        JSONObject response = api.call("POST", binding ? "/api/account/recovery-email/code"
                : "/api/auth/password/reset/code",
            new JSONObject().put("email", address).put("delivery_version", 2), access).object();
        EmailVerificationChallenge fresh = EmailVerificationChallenge.issued(
            response, address, SystemClock.elapsedRealtime());
        post(() -> {
          setBusy(false);
          // If the user edited the address while the request ran, the new challenge is discarded
          // and challenge stays null, so a code is never paired with a different address.
          if (!address.equals(EmailVerificationChallenge.address(email.getText().toString()))) return;
          challenge = fresh;
          message(R.string.code_sent);
          code.requestFocus();
        });
      } catch (Exception error) {
        failure(error, R.string.ui_email_challenge_unconfirmed);
      }
    });
  }

  /**
   * Checks the challenge, then the password rules, then equality, showing one message for the
   * first check that fails. The request body is built on the UI thread before going busy.
   */
  private void complete() {
    if (!alive || !owner.current() || !ready || busy || boundEmail) return;
    String address = EmailVerificationChallenge.address(email.getText().toString());
    String value = code.getText().toString();
    if (challenge == null || !challenge.usable(address, value, SystemClock.elapsedRealtime())) {
      message(R.string.ui_recovery_code_required); return;
    }
    String passwordText = binding ? "" : password.editText().getText().toString();
    if (!binding && !RegistrationInput.password(passwordText)) { message(R.string.ui_password_rules); return; }
    if (!binding && !passwordText.equals(repeat.editText().getText().toString())) {
      message(R.string.ui_password_mismatch); return;
    }
    final JSONObject confirmation;
    try {
      confirmation = challenge.confirmation(
          address, value, SystemClock.elapsedRealtime());
      if (!binding) confirmation.put("password", passwordText);
    } catch (Exception error) {
      message(R.string.ui_recovery_code_required); return;
    }
    setBusy(true);
    io.submit(() -> {
      // Becomes true once the server has answered ok; after that, a binding failure locks the flow
      // instead of allowing a retry.
      boolean mutationRequested = false;
      try {
        JSONObject result = api.call("POST", binding ? "/api/account/recovery-email/confirm"
            : "/api/auth/password/reset", confirmation, access).object();
        // Only a JSON boolean true counts; a missing key or a string "true" is treated as failure.
        if (!Boolean.TRUE.equals(result.opt("ok"))) throw new IllegalStateException("Unconfirmed result");
        mutationRequested = true;
        if (binding) {
          JSONObject current = api.call("GET", "/api/me", null, access).object();
          // A missing email in the readback makes optString return an empty value, which never
          // equals a valid address, so the flow locks.
          if (!address.equals(EmailVerificationChallenge.address(current.optString("email")))) {
            // The server accepted the change but the readback disagrees; lock
            // this flow.
            post(() -> {
              ready = false; setBusy(false);
              challenge = null; code.setText("");
              message(R.string.ui_email_binding_readback_unconfirmed);
            });
            return;
          }
          // If the owner cannot accept the linked email, lock this flow.
          post(() -> {
            try { owner.linked(address); close(); }
            catch (Exception viewFault) {
              ready = false; setBusy(false); challenge = null; code.setText("");
              message(R.string.ui_email_binding_readback_unconfirmed);
            }
          });
        } else {
          post(() -> { close(); owner.reset(address); });
        }
      } catch (Exception error) {
        // After any failure the password fields are emptied, so the user must type the new
        // password again.
        post(() -> {
          if (password != null) {
            password.editText().setText("");
            repeat.editText().setText("");
          }
        });
        if (binding && mutationRequested) {
          // The server already accepted the binding; lock this flow instead of
          // reporting an ordinary failure.
          post(() -> {
            ready = false; setBusy(false); challenge = null; code.setText("");
            message(R.string.ui_email_binding_readback_unconfirmed);
          });
        } else {
          failure(error, binding ? R.string.ui_email_binding_unconfirmed
              : R.string.password_change_unconfirmed);
        }
      } finally {
        // Runs on the io thread after every outcome and strips the password, code and challenge id
        // from the request object.
        confirmation.remove("password");
        confirmation.remove("code");
        confirmation.remove("challenge_id");
      }
    });
  }

  /**
   * Safe to call more than once, because dispose returns early once the flow is no longer alive.
   */
  void close() {
    hideSecrets();
    dispose();
  }

  private void dispose() {
    if (!alive) return;
    // Removing every callback and message drops both the timer and any queued post, so no result
    // can change the form after close.
    alive = false; challenge = null; ui.removeCallbacksAndMessages(null);
    email.setText(""); code.setText("");
    if (password != null) { password.editText().setText(""); repeat.editText().setText(""); }
  }
}
