/*
 * Gives dialog buttons and input fields a shared look. button() sets non-capitalised text that
 * wraps to two lines and auto-sizes, then installs a ripple over a state list of layered faces for
 * the disabled, pressed and default states. field() returns a state list with a thicker accent
 * stroke when focused. The private helpers convert dp to pixels and build the gradient face and
 * its offset shadow layer.
 */
package com.sollevio.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

/** Shared styling for dialog buttons and input fields. */
final class GvControlStyle {
    private GvControlStyle() {}

    /**
     * Rounds half up by adding 0.5 before truncating; for example, 15 dp at density 1.5 is 22.5,
     * which becomes 23 px.
     */
    private static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static GradientDrawable face(
            Context context, boolean primary, boolean pressed, boolean disabled) {
        // For the top colour, disabled takes precedence over pressed. The bottom colour depends on
        // disabled and primary but not on pressed.
        int top = disabled ? 0xd8e8eff2 : pressed ? 0xd9ddece8 : 0xeeffffff;
        int bottom = disabled ? 0xb8e8eff2 : primary ? 0x99e1f0eb : 0xb2f1f7f6;
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        drawable.setCornerRadius(dp(context, 15));
        // The stroke is kept to at least 1 px even where 1 dp would round to 0.
        drawable.setStroke(Math.max(1, dp(context, 1)), primary ? 0xffa9cfc5 : 0xffc7dadb);
        return drawable;
    }

    private static Drawable buttonState(
            Context context, boolean primary, boolean pressed, boolean disabled) {
        GradientDrawable shadow = new GradientDrawable();
        shadow.setColor(pressed ? 0x08365b55 : 0x20365b55);
        shadow.setCornerRadius(dp(context, 15));
        LayerDrawable layered = new LayerDrawable(
                new Drawable[]{shadow, face(context, primary, pressed, disabled)});
        // The shadow is inset 1 dp at the sides and 3 dp from the top, while the face stops 2 dp
        // above the bottom. The shadow therefore shows as a lower edge beneath the face, and it is
        // lighter when pressed.
        layered.setLayerInset(0, dp(context, 1), dp(context, 3), dp(context, 1), 0);
        layered.setLayerInset(1, 0, 0, 0, dp(context, 2));
        return layered;
    }

    static void button(Button button, boolean primary) {
        Context context = button.getContext();
        button.setAllCaps(false);
        button.setSingleLine(false);
        button.setHorizontallyScrolling(false);
        // Long labels wrap onto a second line instead of scrolling or being cut off with an
        // ellipsis.
        button.setMaxLines(2);
        button.setEllipsize(null);
        fontSize(button, 15);
        // A ColorStateList uses the first matching state set: the not-enabled colour is listed
        // first, and the empty set matches everything else.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{0xff6c858e, primary ? 0xff087e7a : 0xff173f4e}));
        // Primary buttons use weight 600 and the others 500, on top of the plain sans-serif
        // family.
        button.setTypeface(Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL),
                primary ? 600 : 500, false));
        // Both minimums are set because TextView and View each keep their own, and the larger one
        // wins.
        button.setMinHeight(dp(context, 46));
        button.setMinimumHeight(dp(context, 46));
        button.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        // StateListDrawable picks the first matching entry, so disabled must come before pressed
        // and the empty catch-all must go last. As a result, a disabled button shows its disabled
        // face even while pressed.
        StateListDrawable stateful = new StateListDrawable();
        stateful.addState(new int[]{-android.R.attr.state_enabled},
                buttonState(context, primary, false, true));
        stateful.addState(new int[]{android.R.attr.state_pressed},
                buttonState(context, primary, true, false));
        stateful.addState(new int[]{}, buttonState(context, primary, false, false));
        // The mask limits the ripple to the same 15 dp rounded shape; only its opacity matters,
        // not its colour.
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xffffffff);
        mask.setCornerRadius(dp(context, 15));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22087e7a), stateful, mask));
        // Removing the state-list animator and elevation stops the platform's raised and pressed
        // shadow, since the background draws its own.
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setFilterTouchesWhenObscured(true);
    }

    static void fontSize(Button button, int size) {
        GvTypography.size(button, size);
        // The auto-size lower bound is 11, or size itself when size is smaller. A size of 15 gives
        // 11 to 15; a size of 9 gives 9 to 9.
        GvTypography.autoSize(button, Math.min(11, size), size);
    }

    static Drawable field(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xffffffff);
        focused.setCornerRadius(dp(context, 10));
        focused.setStroke(Math.max(1, dp(context, 2)), 0xff087e7a);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0xffffffff);
        normal.setCornerRadius(dp(context, 10));
        normal.setStroke(Math.max(1, dp(context, 1)), 0xffc7dadb);
        // The focused entry comes first so it takes precedence; the empty state set catches
        // everything else.
        drawable.addState(new int[]{android.R.attr.state_focused}, focused);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }
}
