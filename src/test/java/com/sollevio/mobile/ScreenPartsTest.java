/*
 * Tests, drawn with native graphics, for the app's own views and dialogs. They cover the styled
 * dialog builder and its television form, the choice popup, the password field and the trial-ended
 * banner. They also cover the fold-aware window, the safe-area choice, television focus and
 * typography, the width-capped layout, and the drawn power button and wordmark. Helpers build
 * activities, drain the main looper so posted work runs before asserting, convert dp with the
 * display density, and render a view into a bitmap for pixel checks. fold pushes a fake folding
 * feature straight into FoldWindow's private listener, so a layout change is simulated without a
 * device.
 */
package com.sollevio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowLayoutInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenPartsTest {
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A television has no touch screen, so its windows are not in touch mode. */
    private static Activity tvActivity() {
        // Touch mode is turned off before the activity is built, so its window starts outside
        // touch mode, as on a television.
        new Instrumentation().setInTouchMode(false);
        return activity();
    }

    private static void show(Activity activity, View content) {
        activity.setContentView(content);
        idle();
    }

    /**
     * Runs every task queued on the paused main looper, so posted layout, dialog showing and click
     * listeners have finished before an assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Converts dp to pixels and rounds; at density 2, 48 dp gives 96 px.
     */
    private static int dp(View view, float value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    /**
     * Forces an exact size, lays the view out at the origin and draws it into an ARGB_8888 bitmap,
     * so pixels can be read at fixed coordinates.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @SuppressWarnings("unchecked")
    private static void fold(FoldWindow window, Rect bounds, boolean separating,
            FoldingFeature.OcclusionType occlusion) throws Exception {
        // The fake always reports a vertical, half-opened fold; only bounds, separating and
        // occlusion vary between calls.
        FoldingFeature feature = new FoldingFeature() {
            @Override public Rect getBounds() { return bounds; }
            @Override public boolean isSeparating() { return separating; }
            @Override public OcclusionType getOcclusionType() { return occlusion; }
            @Override public Orientation getOrientation() { return Orientation.VERTICAL; }
            @Override public State getState() { return State.HALF_OPENED; }
        };
        // Reflection reaches the private listener so the WindowLayoutInfo is delivered
        // synchronously on the test thread.
        Field listener = FoldWindow.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((Consumer<WindowLayoutInfo>) listener.get(window)).accept(new WindowLayoutInfo(List.of(feature)));
    }

    @Test
    public void dialogStylesTextAndReportsItsButton() {
        Activity activity = activity();
        int[] which = {0};
        AlertDialog dialog = new GvDialogBuilder(activity).setTitle("Sign out").setMessage("Leave now?")
                .setPositiveButton("Leave", (d, button) -> which[0] = button).show();
        idle();
        View decor = dialog.getWindow().getDecorView();
        // The message text gets an exact color. Outside television mode, the positive button
        // carries no TV focus tag.
        assertEquals(0xff173f4c, TestViews.withText(decor, "Leave now?").getCurrentTextColor());
        Button leave = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(leave.getTag(R.id.gv_tv_focus));
        // Clicking reports BUTTON_POSITIVE to the listener and dismisses the dialog.
        leave.performClick();
        idle();
        assertEquals(DialogInterface.BUTTON_POSITIVE, which[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionDialogKeepsTitleItemsAndButtons() {
        Activity activity = tvActivity();
        List<Integer> picks = new ArrayList<>();
        AlertDialog dialog = new GvDialogBuilder(activity).setTitle(R.string.password_show)
                .setItems(new CharSequence[] {"Tokyo", "Singapore"}, (d, which) -> picks.add(which))
                .setNegativeButton("Cancel", (d, which) -> picks.add(which))
                .setPositiveButton("Done", (d, which) -> picks.add(which))
                .setCancelable(false).show();
        idle();
        // On a television the builder returns a TvAlertDialog. Its texts run title, items, then
        // the negative and positive buttons, with no neutral button, and focus starts on the first
        // item.
        assertTrue(dialog instanceof TvAlertDialog);
        View decor = dialog.getWindow().getDecorView();
        assertEquals(List.of("Show password", "Tokyo", "Singapore", "Cancel", "Done"), TestViews.texts(decor));
        assertNull(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(TestViews.withText(decor, "Tokyo").isFocused());
        assertFalse(shadowOf(dialog).isCancelable());
        // Picking an item reports its index and closes the dialog. After reshowing, the positive
        // button adds its own code, giving [1, BUTTON_POSITIVE]; Cancel is never tapped.
        TestViews.withText(decor, "Singapore").performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(1, DialogInterface.BUTTON_POSITIVE), picks);
    }

    @Test
    public void choicePopupPicksOnlyAvailableRows() {
        Activity activity = activity();
        GvSelectButton select = new GvSelectButton(activity);
        select.setText("Smart");
        FrameLayout root = new FrameLayout(activity);
        root.addView(select, new FrameLayout.LayoutParams(-1, dp(root, 48)));
        show(activity, root);
        List<Integer> picks = new ArrayList<>();
        // The assertions show row 2 (Pro) disabled and row 1 (Smart) marked with a check, matching
        // the trailing 2 and 1.
        PopupWindow popup = GvChoicePopup.show(activity, select, new String[] {"Global", "Smart", "Pro"},
                new String[] {"All traffic", "Local sites direct", "Paid plan"},
                new String[] {"", "", "Upgrade"}, 2, 1, picks::add);
        idle();
        assertTrue(popup.isShowing());
        // The popup height is 12 dp plus 48 dp for each of three rows; at density 1 that is 156
        // px.
        assertEquals(dp(root, 12 + 3 * 48), popup.getHeight());
        ViewGroup box = (ViewGroup) ((ScrollView) popup.getContentView()).getChildAt(0);
        assertEquals(List.of("Smart", "Local sites direct", "✓"), TestViews.texts(box.getChildAt(1)));
        View pro = box.getChildAt(2);
        assertFalse(pro.isEnabled());
        // The content description joins label, description and note with ". ". The disabled row's
        // performClick returns false and records no pick.
        assertEquals("Pro. Paid plan. Upgrade", pro.getContentDescription());
        assertFalse(pro.performClick());
        assertEquals("Global. All traffic", box.getChildAt(0).getContentDescription());
        // Clicking an available row reports its index 0 and closes the popup.
        box.getChildAt(0).performClick();
        assertEquals(List.of(0), picks);
        assertFalse(popup.isShowing());
    }

    @Test
    public void passwordShowsHidesAndMasksAgainOnFocusLoss() {
        Activity activity = activity();
        PasswordInput password = new PasswordInput(activity, "Password", Color.BLACK, Color.GREEN);
        EditText other = new EditText(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(password);
        root.addView(other);
        show(activity, root);
        EditText field = password.editText();
        View toggle = password.getChildAt(1);
        // The cursor is placed at 3 to check that revealing the text keeps the selection.
        field.setText("secret");
        field.setSelection(3);
        assertNotNull(field.getTransformationMethod());
        // The toggle's description prefixes the field label, switching from Show to Hide as it is
        // tapped.
        assertEquals("Show password: Password", toggle.getContentDescription());
        toggle.performClick();
        assertNull(field.getTransformationMethod());
        assertEquals(3, field.getSelectionStart());
        assertEquals("Hide password: Password", toggle.getContentDescription());
        // Focus moving from the field to another view masks the text again once the looper runs.
        field.requestFocus();
        other.requestFocus();
        idle();
        assertNotNull(field.getTransformationMethod());
        // The text is revealed again; then disabling the field also disables the toggle and
        // restores the mask, and a tap on the disabled toggle leaves it masked.
        toggle.performClick();
        field.setEnabled(false);
        assertFalse(toggle.isEnabled());
        assertNotNull(field.getTransformationMethod());
        toggle.performClick();
        assertNotNull(field.getTransformationMethod());
    }

    @Test
    @Config(qualifiers = "ar")
    public void trialEndedBannerFlowsRightToLeft() {
        Activity activity = activity();
        int[] taps = {0};
        GvTrialEndedBanner banner = new GvTrialEndedBanner(activity, () -> taps[0]++);
        assertEquals("Your free hour has ended. Subscribe to keep using the VPN.", banner.getContentDescription());
        FrameLayout root = new FrameLayout(activity);
        root.addView(banner);
        show(activity, root);
        banner.setVisibility(View.VISIBLE);
        View prefix = banner.getChildAt(0), link = banner.getChildAt(1), rest = banner.getChildAt(2);
        // pad is the 12 dp outer padding and gap the 4 dp space between the banner's three parts.
        int pad = dp(banner, 12), gap = dp(banner, 4);
        // At 1600 px wide the parts sit on one row laid out from the right under the Arabic
        // locale. The prefix ends pad in from the right edge, and each next part ends gap to the
        // left of the one before.
        draw(banner, 1600, dp(banner, 60));
        assertEquals(1600 - pad, prefix.getRight());
        assertEquals(prefix.getLeft() - gap, link.getRight());
        assertEquals(link.getLeft() - gap, rest.getRight());
        // At 200 px the parts stack instead: each one starts gap below the previous, the link is
        // right-aligned at pad, and pad is left below the last part.
        banner.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        banner.layout(0, 0, 200, banner.getMeasuredHeight());
        assertEquals(200 - pad, link.getRight());
        assertEquals(prefix.getBottom() + gap, link.getTop());
        assertEquals(link.getBottom() + gap, rest.getTop());
        assertEquals(rest.getBottom() + pad, banner.getHeight());
        TestViews.withText(banner, "Subscribe").performClick();
        assertEquals(1, taps[0]);

        // Under the zh locale the banner's text splits into four parts, with the comma as a
        // separate part.
        RuntimeEnvironment.setQualifiers("zh");
        GvTrialEndedBanner chinese = new GvTrialEndedBanner(activity(), () -> { });
        assertEquals(List.of("免费时段已结束，", "订阅", "，", "即可继续使用 VPN。"), TestViews.texts(chinese));
    }

    @Test
    public void separatingFoldPicksAPaneForDialogs() throws Exception {
        Activity activity = activity();
        FrameLayout root = new FrameLayout(activity);
        FoldWindow window = new FoldWindow(activity);
        window.attach(root);
        show(activity, root);
        int[] at = new int[2];
        root.getLocationInWindow(at);
        // usable is the root's window-space rectangle minus its padding, taken before any fold
        // arrives.
        Rect usable = new Rect(at[0] + root.getPaddingLeft(), at[1] + root.getPaddingTop(),
                at[0] + root.getWidth() - root.getPaddingRight(),
                at[1] + root.getHeight() - root.getPaddingBottom());
        // A zero-width hinge two thirds across leaves the larger pane on the left; with usable
        // 0..1080 the hinge sits at 720.
        int hinge = usable.left + usable.width() * 2 / 3;
        Rect bounds = new Rect(hinge, 0, hinge, activity.getWindow().getDecorView().getHeight());
        fold(window, bounds, true, FoldingFeature.OcclusionType.NONE);
        Rect pane = new Rect(usable.left, usable.top, hinge, usable.bottom);
        // A separating fold makes the left part the pane and grows the root's right padding to
        // cover everything right of the hinge.
        assertEquals(pane, window.pane());
        assertEquals(at[0] + root.getWidth() - hinge, root.getPaddingRight());

        // A dialog shown while the pane exists is pinned top-left at x = pane.left + 24 dp. Its
        // width is the smaller of 720 dp and the pane width minus 48 dp.
        AlertDialog dialog = new GvDialogBuilder(activity).setMessage("Moved").show();
        idle();
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        assertEquals(Gravity.TOP | Gravity.LEFT, attributes.gravity);
        assertEquals(pane.left + dp(root, 24), attributes.x);
        assertEquals(Math.min(dp(root, 720), pane.width() - dp(root, 48)), attributes.width);

        // A non-separating fold without occlusion clears the pane, and the open dialog leaves
        // top-left gravity. Full occlusion brings the same pane back even when not separating.
        fold(window, bounds, false, FoldingFeature.OcclusionType.NONE);
        assertNull(window.pane());
        assertNotEquals(Gravity.TOP | Gravity.LEFT, dialog.getWindow().getAttributes().gravity);
        fold(window, bounds, false, FoldingFeature.OcclusionType.FULL);
        assertEquals(pane, window.pane());
    }

    @Test
    public void safeAreaKeepsTheLargerPane() {
        // choose keeps the whole window when the fold lies outside it or does not span it, and
        // otherwise keeps the larger side. For 490..510 both sides are 490 px and the left wins
        // the tie; for 400..420 the right side's 580 px beats the left's 400. The vertical cases
        // follow the same rule: 390 against 390 keeps the top, and 280 against 500 keeps the
        // bottom.
        Rect window = new Rect(0, 0, 1000, 800);
        assertEquals(window, FoldSafeArea.choose(window, new Rect(1100, 0, 1110, 800)));
        assertEquals(window, FoldSafeArea.choose(window, new Rect(100, 100, 200, 200)));
        assertEquals(new Rect(0, 0, 490, 800), FoldSafeArea.choose(window, new Rect(490, 0, 510, 800)));
        assertEquals(new Rect(420, 0, 1000, 800), FoldSafeArea.choose(window, new Rect(400, 0, 420, 800)));
        assertEquals(new Rect(0, 0, 1000, 390), FoldSafeArea.choose(window, new Rect(0, 390, 1000, 410)));
        assertEquals(new Rect(0, 300, 1000, 800), FoldSafeArea.choose(window, new Rect(0, 280, 1000, 300)));
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionControlsGetFocusRingAndLargerText() {
        Activity activity = tvActivity();
        LinearLayout root = new LinearLayout(activity);
        Button hidden = new Button(activity);
        hidden.setVisibility(View.GONE);
        LinearLayout disabled = new LinearLayout(activity);
        disabled.setEnabled(false);
        disabled.addView(new Button(activity));
        TextView label = new TextView(activity);
        label.setTextSize(14);
        Button go = new Button(activity);
        EditText field = new EditText(activity);
        // The children are a gone button, a disabled layout holding an enabled button, a plain
        // label, a button and an edit field.
        for (View view : new View[] {hidden, disabled, label, go, field}) root.addView(view);
        show(activity, root);
        // decorate gives the button and the edit field a StateListDrawable focus ring as
        // foreground and the label none. A second pass keeps the very same drawable instead of
        // stacking a new one.
        TvInput.decorate(root);
        Drawable ring = go.getForeground();
        assertTrue(ring instanceof StateListDrawable);
        assertTrue(field.getForeground() instanceof StateListDrawable);
        assertNull(label.getForeground());
        TvInput.decorate(root);
        assertSame(ring, go.getForeground());
        // focusFirst passes over the gone button and the button inside the disabled layout and
        // lands on go.
        assertTrue(TvInput.focusFirst(root));
        assertTrue(go.isFocused());

        // Applying typography twice still gives 18 sp for a 14 sp label, so repeated passes do not
        // compound. On a television, select buttons auto-size between 16 and 20 sp.
        float sp = label.getResources().getDisplayMetrics().scaledDensity;
        GvTypography.applyTree(root);
        GvTypography.applyTree(root);
        assertEquals(18 * sp, label.getTextSize(), 0.01f);
        GvSelectButton select = new GvSelectButton(activity);
        assertEquals(16 * sp, select.getAutoSizeMinTextSize(), 0.01f);
        assertEquals(20 * sp, select.getAutoSizeMaxTextSize(), 0.01f);
    }

    @Test
    public void contentWidthIsCappedUnlessUnspecified() {
        AdaptiveContentLayout layout = new AdaptiveContentLayout(activity());
        layout.addView(new View(layout.getContext()), new LinearLayout.LayoutParams(5000, 10));
        // Under an exact width 500 px above the 720 dp cap, the measured width is held at the cap.
        // An unspecified width lets the 5000 px child set it.
        int cap = dp(layout, 720);
        layout.measure(MeasureSpec.makeMeasureSpec(cap + 500, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        assertEquals(cap, layout.getMeasuredWidth());
        layout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        assertEquals(5000, layout.getMeasuredWidth());
    }

    @Test
    public void powerButtonAndWordmarkDraw() {
        // Pixel probes on a 256 px render: the corner is transparent, the pixel at 128,112 has the
        // exact idle fill, and the one at 128,64 has red above 0xf0. Each showState pair then
        // changes the fill at 128,112, and pressing lowers the red at 128,64.
        GvPowerButton power = new GvPowerButton(activity());
        Bitmap idle = draw(power, 256, 256);
        assertEquals(0, Color.alpha(idle.getPixel(4, 4)));
        assertEquals(0xff3a9180, idle.getPixel(128, 112));
        assertTrue(Color.red(idle.getPixel(128, 64)) > 0xf0);
        power.showState(true, false);
        assertEquals(0xff168d7d, draw(power, 256, 256).getPixel(128, 112));
        power.showState(false, true);
        assertTrue(Color.red(draw(power, 256, 256).getPixel(128, 112)) > 0xa0);
        power.showState(false, false);
        power.setPressed(true);
        assertTrue(Color.red(draw(power, 256, 256).getPixel(128, 64)) < 0xd0);

        // At 920 by 400, every probed column is transparent at rows 94 and 305 and solid at 97 and
        // 302. The mark therefore spans the full width, with its edges between those rows.
        Bitmap mark = draw(new BrandWordmarkView(activity()), 920, 400);
        for (int x : new int[] {0, 460, 919}) {
            assertEquals(0, Color.alpha(mark.getPixel(x, 94)));
            assertEquals(0xff173f4e, mark.getPixel(x, 97));
            assertEquals(0xff173f4e, mark.getPixel(x, 302));
            assertEquals(0, Color.alpha(mark.getPixel(x, 305)));
        }
    }
}
