/*
 * Decides when a quiet update check should run and when a reminder may be shown, keeping its
 * timestamps in a private preferences file. The pure overloads take times as arguments. The
 * preferences overloads read the stored values and the current wall clock. succeeded, failed and
 * shown record outcomes that those checks read later.
 */
package com.sollevio.mobile;

import android.app.Activity;
import android.content.SharedPreferences;

/** Timing policy for quiet update checks and reminders. */
final class UpdateReminderPolicy {
    static final long SUCCESS_INTERVAL_MS = 6 * 60 * 60 * 1000L;
    static final long FAILURE_RETRY_MS = 60 * 1000L;

    private UpdateReminderPolicy() {}

    /**
     * A check is due only when the last success is at least six hours old and the last failure is
     * at least a minute old. For example, a success five hours ago keeps it not due.
     */
    static boolean due(long now, long lastSuccess, long lastFailure) {
        return !recent(lastSuccess, now, SUCCESS_INTERVAL_MS)
                && !recent(lastFailure, now, FAILURE_RETRY_MS);
    }

    static boolean mayPrompt(long now, long offeredVersion, long installedVersion,
            long lastPromptedVersion, long lastPromptAt) {
        // A version is offered only when it is positive and newer than the installed one. The same
        // version is offered again only six hours after its last prompt.
        return offeredVersion > installedVersion && offeredVersion > 0
                && (lastPromptedVersion != offeredVersion
                || !recent(lastPromptAt, now, SUCCESS_INTERVAL_MS));
    }

    static boolean recent(long then, long now, long window) {
        // Zero means never recorded. A timestamp later than now counts as not recent, so a clock
        // moved backwards cannot block checks.
        return then > 0 && now >= then && now - then < window;
    }

    static SharedPreferences preferences(Activity activity) {
        return activity.getSharedPreferences("gv-update", Activity.MODE_PRIVATE);
    }

    static long read(SharedPreferences preferences, String key) {
        // Negative stored values and values stored under another type both read as 0, meaning
        // never.
        try { return Math.max(0L, preferences.getLong(key, 0L)); }
        catch (ClassCastException ignored) { return 0L; }
    }

    static boolean due(SharedPreferences preferences) {
        return due(System.currentTimeMillis(), read(preferences, "lastQuietSuccess"),
                read(preferences, "lastQuietFailure"));
    }

    static boolean mayPrompt(SharedPreferences preferences, long offered, long installed) {
        return mayPrompt(System.currentTimeMillis(), offered, installed,
                read(preferences, "lastQuietPromptVersion"), read(preferences, "lastQuietPromptAt"));
    }

    static void succeeded(SharedPreferences prefs) {
        prefs.edit().putLong("lastQuietSuccess", System.currentTimeMillis())
                .remove("lastQuietFailure").apply();
    }

    static void failed(SharedPreferences prefs) {
        prefs.edit().putLong("lastQuietFailure", System.currentTimeMillis()).apply();
    }

    static void shown(SharedPreferences prefs, long offered) {
        // Showing a prompt also counts as a successful check and clears any failure, so the next
        // quiet check waits the full interval.
        prefs.edit().putLong("lastQuietSuccess", System.currentTimeMillis())
                .putLong("lastQuietPromptVersion", offered)
                .putLong("lastQuietPromptAt", System.currentTimeMillis())
                .remove("lastQuietFailure").apply();
    }

    static boolean foregroundReady(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed()
                && activity.hasWindowFocus()
                && (!(activity instanceof MainActivity main) || main.updateReminderAllowed());
    }
}
