/*
 * Builds an AlertDialog by hand for television remotes: a title, then a scrolling body holding a
 * message, a supplied view and list items, then up to three equal-width buttons. Everything is
 * created in onCreate, so getButton returns null before the dialog is created and for any button
 * whose label was null. Every click dismisses the dialog before invoking the caller's listener.
 * After the tree is built, typography and TV focus decoration are applied to all of it, and the
 * first eligible control receives focus.
 */
package com.sollevio.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

final class TvAlertDialog extends AlertDialog {
    private final CharSequence heading;
    private final CharSequence message;
    private final View supplied;
    private final CharSequence[] items;
    private final OnClickListener itemAction;
    private final CharSequence[] labels;
    private final OnClickListener[] actions;
    private final Map<Integer, Button> buttons = new HashMap<>();

    TvAlertDialog(
            Context context,
            CharSequence heading,
            CharSequence message,
            View view,
            CharSequence[] items,
            OnClickListener itemAction,
            CharSequence[] labels,
            OnClickListener[] actions
    ) {
        // labels are copied and must hold three entries, ordered negative, neutral, positive,
        // because onCreate reads positions 0 to 2. actions needs an entry at each position that
        // has a label.
        super(context, android.R.style.Theme_Material_Light_NoActionBar);
        this.heading = heading;
        this.message = message;
        supplied = view;
        this.items = items;
        this.itemAction = itemAction;
        this.labels = labels.clone();
        this.actions = actions.clone();
    }

    /**
     * Converts density-independent pixels to rounded pixels; at density 2.5, 24 becomes 60.
     */
    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private TextView text(CharSequence value, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(0xFF173F4C);
        GvTypography.size(view, sizeSp);
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(20), dp(24), dp(20));
        root.setBackgroundColor(0xFFF4F7F5);
        // Takes the layout direction from the locale AppLanguage returns, so right-to-left locales
        // mirror the text and the button order.
        root.setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(
                AppLanguage.locale(getContext())));

        if (!TextUtils.isEmpty(heading)) {
            TextView title = text(heading, 20);
            title.setPadding(0, 0, 0, dp(16));
            root.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        ScrollView scroll = new ScrollView(getContext());
        scroll.setFillViewport(false);
        scroll.setFocusable(true);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        if (message != null) content.addView(text(message, 14),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        if (supplied != null) {
            // Detach a reused view from its previous parent before adding it here.
            if (supplied.getParent() instanceof ViewGroup) {
                ((ViewGroup) supplied.getParent()).removeView(supplied);
            }
            content.addView(supplied, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (items != null) {
            for (int index = 0; index < items.length; index++) {
                Button option = new Button(getContext());
                GvControlStyle.button(option, false);
                option.setText(items[index]);
                final int selected = index;
                option.setOnClickListener(view -> {
                    dismiss();
                    // The listener receives the item's index as which, after the dialog has been
                    // dismissed.
                    if (itemAction != null) itemAction.onClick(this, selected);
                });
                content.addView(option, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
            }
        }
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll area take whatever space the title and button
        // row leave.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttonRow = new LinearLayout(getContext());
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setPadding(0, dp(16), 0, 0);
        // The array position matches the labels and actions index, while identity is what
        // listeners and getButton see.
        int[] identities = {BUTTON_NEGATIVE, BUTTON_NEUTRAL, BUTTON_POSITIVE};
        for (int index = 0; index < identities.length; index++) {
            final int identity = identities[index];
            if (labels[index] == null) continue;
            Button button = new Button(getContext());
            GvControlStyle.button(button, identity == BUTTON_POSITIVE);
            button.setText(labels[index]);
            button.setMinHeight(dp(56));
            final int selected = index;
            button.setOnClickListener(view -> {
                dismiss();
                // Unlike items, buttons report their BUTTON_* identity, not the array index.
                if (actions[selected] != null) actions[selected].onClick(this, identity);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(4), 0, dp(4), 0);
            buttonRow.addView(button, params);
            buttons.put(identity, button);
        }
        // A dialog with no labels gets no button row at all.
        if (buttonRow.getChildCount() > 0) {
            root.addView(buttonRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(root);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getWindow().addFlags(WindowManager.LayoutParams
                    .FLAG_DIM_BEHIND);
            WindowManager.LayoutParams parameters = getWindow().getAttributes();
            parameters.dimAmount = 0.45f;
            getWindow().setAttributes(parameters);
            getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_ADJUST_RESIZE);
            // Width is capped at 720dp and leaves a 96dp margin, while height keeps at least
            // 160dp. Example at density 2 on a 1920x1080 screen: width is min(1440, 1728) = 1440
            // and height is max(320, 888) = 888.
            int width = Math.min(dp(720), getContext().getResources().getDisplayMetrics().widthPixels - dp(96));
            int height = Math.max(dp(160), getContext().getResources().getDisplayMetrics().heightPixels - dp(96));
            getWindow().setLayout(width, height);
        }
        GvTypography.applyTree(root);
        TvInput.decorate(root);
        // Posted so that focus is requested on a later pass of the UI thread, once the new content
        // is in the window.
        root.post(() -> TvInput.focusFirst(root));
    }

    @Override
    public Button getButton(int which) {
        return buttons.get(which);
    }
}
