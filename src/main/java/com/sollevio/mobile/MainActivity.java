package com.sollevio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The launcher: wordmark, power button, account menu and trial-ended banner. An account flow
 * replaces the main content until it ends or the user goes back.
 */
public class MainActivity extends Activity {
    private static final int VPN_CONSENT = 1;
    private static final String BILLING = "https://checkout-site.example/billing/";
    private static final String WEBSITE = "https://checkout-site.example/";

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final AtomicLong recoveryResendAt = new AtomicLong();
    private final AtomicLong bindingResendAt = new AtomicLong();
    private final ConnectionHealth health = new ConnectionHealth();
    private final TrialExpiryNotice notice = new TrialExpiryNotice();
    private GvApi api;
    private SecureSession session;
    private FoldWindow foldWindow;
    private FrameLayout root;
    private AdaptiveContentLayout column;
    private LinearLayout main;
    private LinearLayout bannerSlot;
    private GvPowerButton power;
    private GvSelectButton account;
    private AccountDeletionFlow deletion;
    private AccountEmailFlow email;
    private int flowGeneration;
    private String shownPhase;
    private String pendingProfile;
    private GvApi.Entitlement entitlement;
    private boolean resumed;

    /** Redraws the power button whenever the service's phase changes. */
    private final Runnable phaseWatch = new Runnable() {
        @Override public void run() {
            GvVpnService.Snapshot state = GvVpnService.status;
            if (!state.phase.equals(shownPhase)) {
                shownPhase = state.phase;
                power.showState(state.connected(), state.busy());
            }
            ui.postDelayed(this, 250);
        }
    };

    private final Runnable entitlementRound = this::readEntitlement;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = new GvApi(this);
        session = new SecureSession(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xfff4f7f5);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        column = new AdaptiveContentLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(24), dp(24), dp(24), dp(24));
        scroll.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL));
        root.addView(scroll);
        foldWindow = new FoldWindow(this);
        foldWindow.attach(root);

        main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setGravity(Gravity.CENTER_HORIZONTAL);
        main.addView(new BrandWordmarkView(this), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(96)));
        bannerSlot = new LinearLayout(this);
        bannerSlot.setOrientation(LinearLayout.VERTICAL);
        main.addView(bannerSlot, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        power = new GvPowerButton(this);
        power.setText(AppLanguage.text(this, R.string.ui_power));
        power.setOnClickListener(view -> togglePower());
        main.addView(power, new LinearLayout.LayoutParams(dp(180), dp(180)));
        account = new GvSelectButton(this);
        account.setText(AppLanguage.text(this, R.string.ui_account));
        account.setOnClickListener(view -> openMenu());
        main.addView(account, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        column.addView(main);

        setContentView(root);
        GvTypography.applyTree(root);
        TvInput.decorate(root);
        if (DevicePresentation.television(this)) TvInput.focusFirst(root);
        receiveProfile(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        receiveProfile(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        foldWindow.start();
        phaseWatch.run();
        if (deletion != null) deletion.resume();
        if (email != null) email.resume();
        ui.removeCallbacks(entitlementRound);
        readEntitlement();
    }

    @Override
    protected void onPause() {
        resumed = false;
        foldWindow.stop();
        ui.removeCallbacks(phaseWatch);
        ui.removeCallbacks(entitlementRound);
        if (deletion != null) deletion.pause();
        if (email != null) email.pause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) PlayUpdateCoordinator.checkQuietly(this);
    }

    @Override
    protected void onDestroy() {
        closeFlows();
        ui.removeCallbacksAndMessages(null);
        api.cancel();
        io.shutdownNow();
        super.onDestroy();
    }

    /** Quiet update prompts wait while an account flow is shown. */
    boolean updateReminderAllowed() {
        return deletion == null && email == null;
    }

    @Override
    public void onBackPressed() {
        if (deletion == null && email == null) {
            super.onBackPressed();
        } else if (!blocksNavigation()) {
            showMain();
        }
    }

    private boolean blocksNavigation() {
        return (deletion != null && deletion.blocksNavigation())
                || (email != null && email.blocksNavigation());
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String token() {
        try {
            return session.token();
        } catch (Exception unreadable) {
            return "";
        }
    }

    private void togglePower() {
        GvVpnService.Snapshot state = GvVpnService.status;
        if (state.connected() || state.busy()) {
            startService(new Intent(this, GvVpnService.class).setAction(GvVpnService.ACTION_STOP));
        } else {
            connect(null);
        }
    }

    /** Asks for the VPN consent first; a null profile connects with the one the service keeps. */
    private void connect(String profile) {
        pendingProfile = profile;
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, VPN_CONSENT);
        } else {
            startVpn();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == VPN_CONSENT && result == RESULT_OK) startVpn();
    }

    private void startVpn() {
        Intent start = new Intent(this, GvVpnService.class);
        if (pendingProfile != null) start.setAction(GvVpnService.ACTION_CONNECT)
                .putExtra(GvVpnService.EXTRA_PROFILE, pendingProfile);
        pendingProfile = null;
        startService(start);
    }

    /** An OpenVPN profile opened or shared with the app goes to GvVpnService's CONNECT. */
    private void receiveProfile(Intent intent) {
        String profile = null;
        try {
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                profile = read(intent.getData());
            } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                profile = stream != null ? read(stream) : intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        } catch (Exception unreadable) {
            return;
        }
        if (profile != null && !profile.isBlank()) connect(profile);
    }

    private String read(Uri uri) throws Exception {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void openMenu() {
        boolean signedIn = !token().isBlank();
        String[] labels = {
                AppLanguage.text(this, R.string.ui_check_updates),
                AppLanguage.text(this, R.string.ui_reset_password),
                AppLanguage.text(this, R.string.ui_bind_recovery_email),
                OriginalUiCopy.text(this, "删除账号")};
        String signIn = AppLanguage.text(this, R.string.ui_sign_in_required);
        String[] statuses = signedIn ? null : new String[] {"", "", signIn, signIn};
        GvChoicePopup.show(this, account, labels, null, statuses, signedIn ? 4 : 2, -1, index -> {
            if (index == 0) PlayUpdateCoordinator.check(this);
            else if (index == 1) openEmailFlow(false);
            else if (index == 2) openEmailFlow(true);
            else openDeletion();
        });
    }

    private void openEmailFlow(boolean binding) {
        int generation = ++flowGeneration;
        email = new AccountEmailFlow(this, api, io, token(), binding,
                binding ? bindingResendAt : recoveryResendAt, new AccountEmailFlow.Owner() {
                    @Override public boolean current() {
                        return generation == flowGeneration && !isFinishing();
                    }

                    @Override public void expired() {
                        signOut();
                    }

                    @Override public void linked(String acceptedEmail) throws Exception {
                        session.save(session.token(), acceptedEmail);
                        showMain();
                    }

                    @Override public void reset(String acceptedEmail) {
                        showMain();
                    }

                    @Override public void support() {
                        TvWebsiteCheckoutActivity.open(MainActivity.this, WEBSITE);
                    }
                });
        showFlow(email.content());
        email.show();
    }

    private void openDeletion() {
        int generation = ++flowGeneration;
        deletion = new AccountDeletionFlow(this, api, io, session, token(), session.email(),
                new AccountDeletionFlow.Owner() {
                    @Override public boolean current() {
                        return generation == flowGeneration && !isFinishing();
                    }

                    @Override public void completed() {
                        signOut();
                    }
                });
        showFlow(deletion.content());
    }

    private void showFlow(View content) {
        column.removeAllViews();
        Button back = new Button(this);
        GvControlStyle.button(back, false);
        back.setText("‹ " + AppLanguage.text(this, R.string.ui_back));
        back.setOnClickListener(view -> {
            if (!blocksNavigation()) showMain();
        });
        column.addView(back, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        column.addView(content);
        GvTypography.applyTree(column);
        TvInput.decorate(column);
        if (DevicePresentation.television(this)) TvInput.focusFirst(column);
    }

    private void closeFlows() {
        flowGeneration++;
        if (deletion != null) deletion.close();
        if (email != null) email.close();
        deletion = null;
        email = null;
    }

    private void showMain() {
        closeFlows();
        column.removeAllViews();
        column.addView(main);
        if (DevicePresentation.television(this)) TvInput.focusFirst(column);
    }

    private void signOut() {
        session.clear();
        entitlement = null;
        bannerSlot.removeAllViews();
        showMain();
    }

    /**
     * Reads the entitlement while signed in and resumed, every ConnectionHealth interval; a final
     * error ends the rounds until the next resume.
     */
    private void readEntitlement() {
        String access = token();
        if (!resumed || access.isBlank()) return;
        observe(access);
        io.submit(() -> {
            try {
                GvApi.Entitlement read = new GvApi.Entitlement(
                        api.call("GET", "/api/entitlement", null, access));
                runOnUiThread(() -> {
                    health.success();
                    entitlement = read;
                    observe(access);
                    nextRound();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (health.retry(error)) nextRound();
                });
            }
        });
    }

    private void nextRound() {
        if (resumed && !isFinishing()) ui.postDelayed(entitlementRound, health.intervalMs());
    }

    /** Feeds the kept entitlement to the notice and shows the banner when the trial ended. */
    private void observe(String access) {
        GvApi.Entitlement kept = entitlement;
        if (kept == null) return;
        SignupFreeWindow trial = kept.signupWindow;
        long now = trial.present ? trial.now(SystemClock.elapsedRealtime()) : System.currentTimeMillis();
        if (notice.observe(access, trial.present && trial.valid, kept.usable(), kept.plan,
                kept.expiryEpoch, now) && bannerSlot.getChildCount() == 0) {
            GvTrialEndedBanner banner = new GvTrialEndedBanner(this,
                    () -> TvWebsiteCheckoutActivity.open(this, BILLING));
            bannerSlot.addView(banner);
            banner.setVisibility(View.VISIBLE);
            GvTypography.applyTree(banner);
            TvInput.decorate(banner);
            notice.shown();
        }
    }
}
