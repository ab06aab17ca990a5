/*
 * Runs MainActivity under Robolectric and checks its main screen, the account popup menu, a flow
 * that replaces the main content, the trial-ended banner and the connect and stop path through
 * GvVpnService. Helpers find views by text through TestViews, open the popup by clicking the
 * account label and idling the main looper, and hand the service starts the activity recorded to a
 * service built here, as the system would. The banner test and the VPN test reset shared static
 * state first or last: the in-memory login and GvVpnService.status.
 */
package com.sollevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the account menu and returns its rows' root. */
    static View menu(MainActivity activity) {
        // Idling the main looper runs the click's pending work before the latest popup is fetched
        // from the application shadow.
        TestViews.withText(root(activity), activity.getString(R.string.ui_account)).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        return popup.getContentView();
    }

    static View root(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    static void pick(MainActivity activity, int label) {
        // The label sits two levels inside its row, so the row is the label's grandparent and the
        // click goes to it.
        View row = (View) TestViews.withText(menu(activity), activity.getString(label)).getParent().getParent();
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startsToItsMainScreen() {
        MainActivity activity = start();
        View root = root(activity);
        assertNotNull(TestViews.first(root, BrandWordmarkView.class));
        assertNotNull(TestViews.first(root, GvPowerButton.class));
        assertTrue(TestViews.texts(root).contains(activity.getString(R.string.ui_account)));
        // On the main screen the update reminder may show.
        assertTrue(activity.updateReminderAllowed());
    }

    @Test
    public void signedOutTheSessionRowsAreUnavailable() {
        MainActivity activity = start();
        View rows = menu(activity);
        String signIn = activity.getString(R.string.ui_sign_in_required);
        View bind = (View) TestViews.withText(rows, activity.getString(R.string.ui_bind_recovery_email)).getParent().getParent();
        View delete = (View) TestViews.withText(rows, OriginalUiCopy.text(activity, "删除账号")).getParent().getParent();
        View reset = (View) TestViews.withText(rows, activity.getString(R.string.ui_reset_password)).getParent().getParent();
        // Signed out, binding and deleting are disabled while password reset stays open, and the
        // bind row shows the sign-in-required note.
        assertFalse(bind.isEnabled());
        assertFalse(delete.isEnabled());
        assertTrue(reset.isEnabled());
        assertTrue(TestViews.texts(bind).contains(signIn));
    }

    @Test
    public void aFlowReplacesTheMainContentUntilBack() {
        MainActivity activity = start();
        pick(activity, R.string.ui_reset_password);
        View root = root(activity);
        // The flow takes the main content's place, so the power button is gone and the update
        // reminder is held back.
        assertNull(TestViews.first(root, GvPowerButton.class));
        assertNotNull(TestViews.withText(root, OriginalUiCopy.text(activity, "保存新密码")));
        assertFalse(activity.updateReminderAllowed());
        // The back label is the string resource with a leading ‹ and space.
        TestViews.withText(root, "‹ " + activity.getString(R.string.ui_back)).performClick();
        assertNotNull(TestViews.first(root, GvPowerButton.class));
        assertTrue(activity.updateReminderAllowed());
        pick(activity, R.string.ui_reset_password);
        // System back closes the flow rather than the activity, so the main screen returns and
        // nothing finishes.
        activity.onBackPressed();
        assertNotNull(TestViews.first(root, GvPowerButton.class));
        assertEquals(false, activity.isFinishing());
    }

    @Test
    public void theBannerShowsWhenAUsableTrialIsSeenExpired() throws Exception {
        // Bo holds a usable trial; the identity passed is empty.
        ControlStandIn.signIn(ControlStandIn.start(), "Bo", "");
        try {
            MainActivity activity = start();
            // Waits up to 100 rounds of 50 ms for the entitlement fetch to land, idling the looper
            // so its result reaches the activity.
            for (int round = 0; round < 100
                    && ReflectionHelpers.getField(activity, "entitlement") == null; round++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            View root = root(activity);
            // With trial time left no banner is shown yet.
            assertNull(TestViews.first(root, GvTrialEndedBanner.class));
            // The stand-in's trial has 50 minutes left; the next round comes after they passed.
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 51 * 60_000L);
            ShadowLooper.idleMainLooper();
            GvTrialEndedBanner banner = TestViews.first(root, GvTrialEndedBanner.class);
            // A further idle before checking that the banner is shown with a height.
            ShadowLooper.idleMainLooper();
            assertTrue(banner.isShown());
            assertTrue(banner.getHeight() > 0);
            // Tapping the ended text opens the TV website checkout.
            TestViews.withText(banner, SignupWindowCopy.ended(activity, 1)).performClick();
            assertEquals(TvWebsiteCheckoutActivity.class.getName(), Shadows.shadowOf(activity)
                    .getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Clears the in-memory login even on failure, so later tests start signed out.
            ControlStandIn.restart();
        }
    }

    /** Delivers the service start the activity asked for, as the system would. */
    private static GvVpnService deliver(MainActivity activity, GvVpnService service) {
        // The activity only asked for the start; the shadow records its intent, which must target
        // GvVpnService.
        Intent start = Shadows.shadowOf(activity).getNextStartedService();
        assertEquals(GvVpnService.class.getName(), start.getComponent().getClassName());
        // The first delivery builds the service with start id 1; later ones reach the same
        // instance with start id 2.
        if (service == null) {
            return Robolectric.buildService(GvVpnService.class, start).create().startCommand(0, 1).get();
        }
        service.onStartCommand(start, 0, 2);
        return service;
    }

    private static void await(String phase) throws InterruptedException {
        for (int round = 0; round < 500 && !phase.equals(GvVpnService.status.phase); round++) {
            Thread.sleep(20);
        }
        assertEquals(phase, GvVpnService.status.phase);
        // Then runs up to 300 ms of main-looper work so the UI catches up with the new phase.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void aSharedProfileConnectsAndATapStops() throws Exception {
        // status is static and may still hold another test's phase.
        GvVpnService.status = new GvVpnService.Snapshot("idle");
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, GvVpnServiceTest.PROFILE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shared).setup().get();
        // The user gives the VPN consent the app asked for.
        Intent consent = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK for the consent request lets the activity ask for the service start.
        Shadows.shadowOf(activity).receiveResult(consent, android.app.Activity.RESULT_OK, null);
        GvVpnService service = deliver(activity, null);
        await("connected");
        GvPowerButton power = TestViews.first(root(activity), GvPowerButton.class);
        // The power button's private connected flag follows the phase.
        assertTrue(ReflectionHelpers.getField(power, "connected"));
        power.performClick();
        // The tap asks for another start, delivered to the running service, which then stops
        // itself.
        deliver(activity, service);
        await("idle");
        assertFalse(ReflectionHelpers.getField(power, "connected"));
        assertTrue(((ShadowService) Shadows.shadowOf(service)).isStoppedBySelf());
    }
}
