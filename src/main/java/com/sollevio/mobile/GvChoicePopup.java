/*
 * Builds and shows a scrollable single-choice list in a focusable PopupWindow, with one row per
 * label, an optional detail line under each label, and a status column that holds either a check
 * mark or a per-row status string. The two shorter show overloads forward to the full one with
 * every row selectable; rows at index selectable or beyond are drawn muted, disabled and get no
 * click handler. Placement depends on the device: on a television the popup is centred and focus
 * moves to a row, on a folded device it is laid over the current pane, and otherwise it drops down
 * under the anchor. Picking a row calls onPick with its index and then dismisses the popup.
 */
package com.sollevio.mobile;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

/** Selector popup with optional per-row descriptions and status text. */
final class GvChoicePopup {
    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example, 6 dp at density 2.75 is
     * 16.5, which rounds to 17 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    static PopupWindow show(Activity activity, View anchor, String[] labels,
                            String[] descriptions, int checked, IntConsumer onPick) {
        // Passes no status strings and sets selectable to labels.length, so every row is clickable
        // and the status column holds only the check mark.
        return show(activity, anchor, labels, descriptions, null, labels.length, checked, onPick);
    }

    static PopupWindow show(Activity activity, View anchor, String[] labels,
                            String[] descriptions, String[] selectedDescriptions,
                            int checked, IntConsumer onPick) {
        // Keeps the per-row status strings but still makes every row selectable.
        return show(activity, anchor, labels, descriptions, selectedDescriptions,
                labels.length, checked, onPick);
    }

    /**
     * When descriptions or selectedDescriptions are non-null they are indexed by row, so each must
     * be at least as long as labels. A checked value outside the row range simply shows no check
     * mark, and a selectable value of labels.length or more leaves every row available.
     */
    static PopupWindow show(Activity activity, View anchor, String[] labels,
                            String[] descriptions, String[] selectedDescriptions,
                            int selectable, int checked, IntConsumer onPick) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        boolean tv = DevicePresentation.television(activity);
        // With status descriptions the popup height is limited to the room below the anchor.
        int phoneHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (selectedDescriptions != null) {
            Rect visible = new Rect();
            anchor.getWindowVisibleDisplayFrame(visible);
            int[] anchorLocation = new int[2];
            anchor.getLocationOnScreen(anchorLocation);
            // Room below the anchor is the bottom of the visible frame minus the anchor's bottom
            // edge and a 12 dp margin. At density 1, with the frame bottom at 800, the anchor top
            // at 500 and an anchor height of 48, that leaves 240; five labels want 12 + 5 * 48 =
            // 252, so the height becomes min(252, max(180, 240)) = 240. The 180 dp floor applies
            // even when there is less room.
            int below = visible.bottom - anchorLocation[1] - anchor.getHeight() - dp(activity, 12);
            int desired = dp(activity, 12 + labels.length * 48);
            phoneHeight = Math.min(desired, Math.max(dp(activity, 180), below));
        }
        // The width is at least the anchor's width or 260 dp, but never more than the screen width
        // minus 32 dp. The final true makes the popup focusable.
        PopupWindow popup = new PopupWindow(scroll,
                Math.min(Math.max(anchor.getWidth(), dp(activity, 260)),
                activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 32)),
                phoneHeight, true);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xfff9fcfa);
        panel.setCornerRadius(dp(activity, 14));
        panel.setStroke(dp(activity, 1), 0xffc7dadb);
        popup.setBackgroundDrawable(panel);
        // With a background drawable set, touches outside the popup dismiss it.
        popup.setOutsideTouchable(true);
        popup.setElevation(dp(activity, 6));
        box.setLayoutDirection(AppLanguage.isRtl(activity) ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        for (int i = 0; i < labels.length; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            // Rows that carry status strings are compact: 6 dp vertical padding and a 48 dp
            // minimum height, against 10 dp and 68 dp otherwise. The status column is also wider
            // for them (68 dp against 28 dp).
            row.setPadding(dp(activity, 12), dp(activity, selectedDescriptions == null ? 10 : 6),
                    dp(activity, 12), dp(activity, selectedDescriptions == null ? 10 : 6));
            row.setMinimumHeight(dp(activity, selectedDescriptions == null ? 68 : 48));
            // Drops touches that arrive while another visible window covers this one.
            row.setFilterTouchesWhenObscured(true);
            LinearLayout text = new LinearLayout(activity);
            text.setOrientation(LinearLayout.VERTICAL);
            // Unavailable rows keep their label but show it at weight 400 in the muted colour
            // instead of weight 700.
            boolean available = i < selectable;
            TextView label = new TextView(activity);
            label.setText(labels[i]);
            GvTypography.size(label, 14);
            label.setTextColor(available ? 0xff173f4e : 0xff6c8994);
            label.setTypeface(GvTypography.face(available ? 700 : 400, false));
            text.addView(label);
            if (descriptions != null) {
                TextView detail = new TextView(activity);
                detail.setText(descriptions[i]);
                GvTypography.size(detail, 12);
                detail.setTextColor(0xff6c8994);
                detail.setPadding(0, dp(activity, 5), 0, 0);
                text.addView(detail);
            }
            // The text column takes weight 1, so it fills whatever width the fixed-width status
            // column leaves.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView status = new TextView(activity);
            // On the checked row the check mark replaces any status string. Without
            // selectedDescriptions, unchecked rows get an empty status.
            status.setText(i == checked ? "✓" : selectedDescriptions == null ? "" : selectedDescriptions[i]);
            status.setTextColor(available ? 0xff087e7a : 0xff6c8994);
            GvTypography.size(status, i == checked ? 17 : 12);
            row.addView(status, new LinearLayout.LayoutParams(
                    dp(activity, selectedDescriptions == null ? 28 : 68),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The spoken description joins the label, the detail if present, and the status string
            // for unavailable rows only, separated by ". ".
            row.setContentDescription(labels[i] + (descriptions == null ? "" : ". " + descriptions[i]) +
                    (available || selectedDescriptions == null ? "" : ". " + selectedDescriptions[i]));
            if (available) {
                final int selected = i;
                // The index is copied to a final local so the lambda captures this row's value.
                // onPick runs before the popup is dismissed.
                row.setOnClickListener(v -> { onPick.accept(selected); popup.dismiss(); });
            } else {
                row.setEnabled(false);
            }
            box.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (tv) {
            // On a television, the width is up to 620 dp and at most the screen width minus 96 dp.
            // The height allows 68 dp per row plus 12, capped at 480 dp and at the screen height
            // minus 96 dp. This replaces the height chosen earlier.
            popup.setWidth(Math.min(dp(activity, 620), activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 96)));
            popup.setHeight(Math.min(dp(activity, 12 + labels.length * 68),
                    Math.min(dp(activity, 480), activity.getResources().getDisplayMetrics().heightPixels - dp(activity, 96))));
            TvInput.decorate(box);
            popup.showAtLocation(anchor, android.view.Gravity.CENTER, 0, 0);
            // Focus starts on the checked row when it is selectable and on row 0 otherwise; the
            // child-count check covers an empty label list.
            int first = checked >= 0 && checked < selectable ? checked : 0;
            if (first < box.getChildCount()) box.getChildAt(first).requestFocus();
            popup.setOnDismissListener(() -> anchor.requestFocus());
            return popup;
        }
        // On a folded device the popup is laid across the current pane instead of dropping down.
        FoldWindow fold = FoldWindow.find(activity);
        // The pane is read once here to decide between pane placement and a dropdown; place reads
        // it again on every run.
        Rect initialPane = fold == null ? null : fold.pane();
        Runnable place = () -> {
            Rect pane = fold == null ? null : fold.pane();
            if (pane == null) {
                // Fully unfolded again -> there is no part to lie across.
                if (popup.isShowing()) popup.dismiss();
                return;
            }
            int m = dp(activity, 16);
            // Allows 100 dp per row plus 12, capped at the pane height minus three margins and
            // never below 1 px. At density 1, with a 400 x 700 pane and 3 labels, height is
            // min(312, 652) = 312 and width is min(620, 368) = 368, placed 16 px in from the
            // pane's top-left corner.
            int height = Math.min(dp(activity, 12 + labels.length * 100),
                    Math.max(1, pane.height() - 3 * m));
            int width = Math.min(dp(activity, 620), Math.max(1, pane.width() - 2 * m));
            int x = pane.left + m;
            int y = pane.top + m;
            // Moves and resizes the popup in place when it is already showing; on the first run it
            // sets the size and shows it at absolute window coordinates.
            if (popup.isShowing()) {
                popup.update(x, y, width, height);
            } else {
                popup.setWidth(width);
                popup.setHeight(height);
                popup.showAtLocation(anchor, android.view.Gravity.TOP | android.view.Gravity.LEFT, x, y);
            }
        };
        if (fold != null) {
            // Registers place with the fold window. The dismiss listener below is set only on this
            // path, so on a phone without a fold the anchor does not get focus back on dismiss.
            fold.observe(place);
            // unobserve must be bound to the exact closure registered above.
            popup.setOnDismissListener(() -> {
                fold.unobserve(place);
                anchor.requestFocus();
            });
        }
        if (initialPane != null) {
            place.run();
        } else {
            // Drops the popup 4 dp below the anchor, aligned to its end edge.
            popup.showAsDropDown(anchor, 0, dp(activity, 4), android.view.Gravity.END);
        }
        return popup;
    }
}
