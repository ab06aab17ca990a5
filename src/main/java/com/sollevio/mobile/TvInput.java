/*
 * Adds remote-control focus support to a view tree. On a television, clickable views and text
 * fields get a visible focus ring, and a helper focuses the first eligible control.
 */
package com.sollevio.mobile;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

final class TvInput {
    private TvInput() {}

    /**
     * Searches depth-first, children before their parent, skipping invisible or disabled subtrees.
     * A focusable, clickable container takes focus only when no descendant did.
     */
    static boolean focusFirst(View root) {
        if (root.getVisibility() != View.VISIBLE || !root.isEnabled()) return false;
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                if (focusFirst(group.getChildAt(index))) return true;
            }
        }
        return root.isFocusable() && root.isClickable() && root.requestFocus();
    }

    static void decorate(View root) {
        if (!DevicePresentation.television(root.getContext())) return;
        if ((root.isClickable() || root instanceof EditText)
                && !Boolean.TRUE.equals(root.getTag(R.id.gv_tv_focus))) {
            root.setTag(R.id.gv_tv_focus, true);
            root.setFocusable(true);
            root.setFocusableInTouchMode(false);
            float density = root.getResources().getDisplayMetrics().density;
            GradientDrawable focus = new GradientDrawable();
            focus.setColor(0x12087E7A);
            focus.setCornerRadius(14f * density);
            focus.setStroke(Math.max(2, Math.round(3f * density)), 0xFF087E7A);
            StateListDrawable selector = new StateListDrawable();
            // StateListDrawable uses the first matching state, so the focused entry must come
            // before the empty set, which matches everything.
            selector.addState(new int[] { android.R.attr.state_focused }, focus);
            GradientDrawable idle = new GradientDrawable();
            idle.setColor(Color.TRANSPARENT);
            selector.addState(new int[0], idle);
            root.setForeground(selector);
        }
        // Children are visited whether or not this view was decorated.
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                decorate(group.getChildAt(index));
            }
        }
    }
}
