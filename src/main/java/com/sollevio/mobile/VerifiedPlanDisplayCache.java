/*
 * save stores the plan's expiry and its time left, keyed to a digest of the subject. load
 * recomputes the time left from the age of that record. The age comes from the monotonic clock
 * when the boot count matches the saved one, and from wall-clock time otherwise. clear wipes the
 * whole file, and save calls it for entitlements that should not be shown.
 */
package com.sollevio.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Device-local cache for presenting the current paid plan. It is bound to a
 * hash of one subject and expires no later than its source deadline or a day
 * after it was saved.
 */
final class VerifiedPlanDisplayCache {
    private static final long MAX_AGE = 24L * 60 * 60 * 1000;

    private final Context context;
    private final SharedPreferences prefs;

    VerifiedPlanDisplayCache(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("gv-plan-display", Context.MODE_PRIVATE);
    }

    void save(String subject, GvApi.Entitlement entitlement) {
        if (subject == null || subject.isBlank() || entitlement == null) return;
        // Unusable, signup-window, free or deadline-less entitlements erase any earlier record
        // instead of leaving a stale plan to display.
        if (!entitlement.usable() || entitlement.signupWindow.present
                || PlanPresentation.free(entitlement.plan) || entitlement.deadline <= 0
                || entitlement.expiryEpoch <= 0) {
            clear();
            return;
        }
        long elapsed = SystemClock.elapsedRealtime();
        prefs.edit()
                .putString("binding", binding(subject))
                .putLong("expiry", entitlement.expiryEpoch)
                .putLong("remaining", Math.max(0, entitlement.deadline - elapsed))
                .putLong("elapsed", elapsed)
                .putLong("wall", System.currentTimeMillis())
                .putInt("boot", boot())
                .putBoolean("test", entitlement.testPurchase)
                .apply();
    }

    Display load(String subject) {
        if (subject == null || subject.isBlank()
                || !binding(subject).equals(prefs.getString("binding", ""))) {
            return null;
        }
        long now = SystemClock.elapsedRealtime();
        // A missing stored boot count defaults to -2 and an unavailable current one is -1, so
        // either case falls back to wall time. Example: 3,600,000 remaining saved at elapsed
        // 10,000 gives, at elapsed 70,000 in the same boot, an age of 60,000 and 3,540,000
        // remaining.
        long observed = boot() >= 0 && boot() == prefs.getInt("boot", -2)
                ? now - prefs.getLong("elapsed", -1) : System.currentTimeMillis()
                - prefs.getLong("wall", 0);
        // A negative age means a clock went backwards. That case and ages over a day both discard
        // the record.
        if (observed < 0 || observed > MAX_AGE) return null;
        long remaining = prefs.getLong("remaining", 0) - observed;
        long expiry = prefs.getLong("expiry", 0);
        if (remaining <= 0 || expiry <= 0) return null;
        // The deadline is rebased onto the current elapsed-realtime clock, which Display.seconds
        // counts down against.
        return new Display(expiry, now + remaining, prefs.getBoolean("test", false));
    }

    void clear() { prefs.edit().clear().apply(); }

    private int boot() {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.BOOT_COUNT, -1);
    }

    private static String binding(String subject) {
        try {
            StringBuilder out = new StringBuilder();
            // Builds lowercase hex of the UTF-8 SHA-256 digest, 64 characters; only this digest of
            // the subject is stored.
            for (byte value : MessageDigest.getInstance("SHA-256")
                    .digest(subject.getBytes(StandardCharsets.UTF_8)))
                out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    record Display(long expiryEpoch, long deadline, boolean testPurchase) {
        long seconds() {
            return Math.max(0, (deadline - SystemClock.elapsedRealtime()) / 1000);
        }
    }
}
