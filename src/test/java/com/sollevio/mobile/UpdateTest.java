/*
 * Robolectric tests of the website update flow. Before each test UpdateSite serves a release and
 * MainActivity is set up. A check from the menu, or a quiet check on window focus, ends in an
 * offer, current or unknown dialog, and accepting the offer commits a PackageInstaller session.
 * Because the update work finishes later than the triggering call, settle sleeps and idles the
 * main looper until a new dialog is no longer a showing loading dialog.
 */
package com.sollevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.TextView;

import com.sollevio.stubs.UpdateSite;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PackageInstaller installer;

    @Before
    public void start() throws Exception {
        UpdateSite.serve(UpdateSite.release());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        installer = activity.getPackageManager().getPackageInstaller();
    }

    @Test
    public void releaseAboveInstalledInstallsThroughCommittedSession() throws Exception {
        AlertDialog offer = checkForUpdates();
        assertEquals(text(R.string.ui_website_update_available) + "\n5.0.3.340", message(offer));
        // Accepting ends on the loading dialog, already closed, and leaves the verified-update
        // cache folder empty; list() returns null and the test throws if that folder does not
        // exist.
        AlertDialog last = install(offer);
        assertEquals(text(R.string.ui_page_loading), message(last));
        assertFalse(last.isShowing());
        assertEquals(0, new File(activity.getCacheDir(), "verified-update").list().length);

        // Marking the only session as succeeded must lead to WebsiteUpdateResultActivity being the
        // next started activity.
        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
        Intent result = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebsiteUpdateResultActivity.class.getName(), result.getComponent().getClassName());
    }

    @Test
    public void sameVersionIsCurrent() throws Exception {
        UpdateSite.change("versionCode", 331);
        assertEquals(text(R.string.ui_website_version_current), message(checkForUpdates()));
    }

    @Test
    public void otherPackageOrWrongSha256IsUnknownAndCommitsNothing() throws Exception {
        // A foreign package name ends in the unknown dialog. With the right package but an
        // all-zero sha256, accepting the offer ends there too, and no installer session is left.
        UpdateSite.change("packageName", "com.example.other");
        AlertDialog unknown = checkForUpdates();
        assertEquals(text(R.string.ui_update_unknown), message(unknown));
        unknown.dismiss();

        UpdateSite.change("packageName", activity.getPackageName());
        UpdateSite.change("sha256", "0".repeat(64));
        assertEquals(text(R.string.ui_update_unknown), message(install(checkForUpdates())));
        assertTrue(installer.getAllSessions().isEmpty());
    }

    @Test
    public void secondQuietCheckWithinSixHoursOfPromptShowsNothing() throws Exception {
        // The quiet check is triggered by window focus, not by the menu. After the offer is
        // dismissed, a second focus gain and 20 idle rounds (about 400 ms of sleeps) still leave
        // that offer as the latest dialog.
        AlertDialog offer = settle(() -> controller.windowFocusChanged(true));
        assertEquals(text(R.string.ui_website_update_available) + "\n5.0.3.340", message(offer));
        offer.dismiss();

        controller.windowFocusChanged(false).windowFocusChanged(true);
        for (int tries = 0; tries < 20; tries++) idle();
        assertSame(offer, ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachInstallerStatusEndsAsTheResultActivitySays() throws Exception {
        // Pending user action starts the confirm intent carried in EXTRA_INTENT and finishes, and
        // success just finishes. An aborted install shows the unknown dialog and finishes only
        // after its positive button is pressed and the looper idles.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        WebsiteUpdateResultActivity pending = result(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm.getAction(), shadowOf(pending).getNextStartedActivity().getAction());
        assertTrue(pending.isFinishing());

        assertTrue(result(PackageInstaller.STATUS_SUCCESS, null).isFinishing());

        WebsiteUpdateResultActivity failed = result(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.ui_update_unknown), message(dialog));
        assertFalse(failed.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(failed.isFinishing());
    }

    private AlertDialog checkForUpdates() throws Exception {
        return settle(() -> MainActivityTest.pick(activity, R.string.ui_check_updates));
    }

    private AlertDialog install(AlertDialog offer) throws Exception {
        return settle(() -> offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    /** The installer fills its status into the status receiver the app builds for a session. */
    private WebsiteUpdateResultActivity result(int status, Intent confirm) throws Exception {
        Intent fillIn = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        PlayUpdateCoordinator.installerCallback(activity, 1).send(activity, 0, fillIn);
        // The result screen starts from the intent that send started.
        Intent result = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebsiteUpdateResultActivity.class.getName(), result.getComponent().getClassName());
        return Robolectric.buildActivity(WebsiteUpdateResultActivity.class, result).setup().get();
    }

    /** Runs the step, then waits until the update work settles: its last dialog shows a result or has closed. */
    private AlertDialog settle(Runnable step) throws Exception {
        // Taking the latest dialog before the step lets settle tell a new dialog from one left by
        // an earlier step; every dialog here must be an AlertDialog, or the cast throws.
        Dialog before = ShadowDialog.getLatestDialog();
        step.run();
        await(() -> {
            AlertDialog latest = (AlertDialog) ShadowDialog.getLatestDialog();
            return latest != before && !(latest.isShowing() && text(R.string.ui_page_loading).equals(message(latest)));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void await(BooleanSupplier done) throws Exception {
        // At most 1500 rounds of a 20 ms sleep plus an idle, about 30 seconds, run before the
        // final assert fails the test.
        for (int tries = 0; tries < 1500 && !done.getAsBoolean(); tries++) idle();
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        try {
            // The sleep gives the update work time to post to the main looper before it is idled;
            // an interrupt is re-flagged and the idle still runs.
            Thread.sleep(20);
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int resource) {
        return AppLanguage.text(activity, resource);
    }

    private static String message(AlertDialog dialog) {
        // This reads the message view that AlertDialog builds and throws if the dialog has no such
        // view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
