/*
 * Extends AlertDialog.Builder and records each title, message, view, item list, button and cancel
 * flag while still passing them to the platform builder. create() then branches. On a television
 * it hands the recorded values to a TvAlertDialog. Otherwise it builds the platform dialog and
 * restyles it in its show listener, setting layout direction, window background, text colour,
 * button styles and typeface. Both paths attach the dialog to the fold window when it is shown.
 * Since create() reads the recorded fields, every setter must be called before create() or show().
 */
package com.sollevio.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/** Themed AlertDialog builder; televisions get a dialog built from ordinary views. */
final class GvDialogBuilder extends AlertDialog.Builder {
    /**
     * The context is used for resources, the app language and the television check.
     */
    private final Context owner;
    private CharSequence heading;
    private CharSequence message;
    private View supplied;
    private CharSequence[] items;
    private DialogInterface.OnClickListener itemAction;
    /**
     * Slot 0 holds the negative button, 1 the neutral and 2 the positive; unset slots stay null.
     */
    private final CharSequence[] labels = new CharSequence[3];
    private final DialogInterface.OnClickListener[] actions =
            new DialogInterface.OnClickListener[3];
    private boolean cancelable = true;

    GvDialogBuilder(Context context) {
        super(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        owner = context;
    }

    /**
     * Goes through this class's create(), so the television branch and the show-time styling both
     * apply before the dialog is shown.
     */
    @Override public AlertDialog show() {
        AlertDialog dialog = create();
        dialog.show();
        return dialog;
    }

    @Override public AlertDialog.Builder setTitle(CharSequence value) {
        heading = value;
        return super.setTitle(value);
    }

    @Override public AlertDialog.Builder setTitle(int value) {
        // The resource id is resolved through the owner and routed to the CharSequence overload,
        // so the heading is recorded for the television dialog as well.
        return setTitle(owner.getText(value));
    }

    @Override public AlertDialog.Builder setMessage(CharSequence value) {
        message = value;
        return super.setMessage(value);
    }

    @Override public AlertDialog.Builder setMessage(int value) {
        // The same routing as for the title, so the message is recorded too.
        return setMessage(owner.getText(value));
    }

    @Override public AlertDialog.Builder setView(View value) {
        supplied = value;
        return super.setView(value);
    }

    @Override public AlertDialog.Builder setItems(CharSequence[] values,
            DialogInterface.OnClickListener listener) {
        // Record the selectable list so the television dialog can show it too.
        items = values;
        itemAction = listener;
        return super.setItems(values, listener);
    }

    @Override public AlertDialog.Builder setNegativeButton(CharSequence text,
            DialogInterface.OnClickListener listener) {
        labels[0] = text;
        actions[0] = listener;
        return super.setNegativeButton(text, listener);
    }

    @Override public AlertDialog.Builder setNeutralButton(CharSequence text,
            DialogInterface.OnClickListener listener) {
        labels[1] = text;
        actions[1] = listener;
        return super.setNeutralButton(text, listener);
    }

    @Override public AlertDialog.Builder setPositiveButton(CharSequence text,
            DialogInterface.OnClickListener listener) {
        labels[2] = text;
        actions[2] = listener;
        return super.setPositiveButton(text, listener);
    }

    @Override public AlertDialog.Builder setCancelable(boolean value) {
        cancelable = value;
        return super.setCancelable(value);
    }

    /**
     * Recursively recolours every TextView under the view. Buttons are skipped because they are
     * TextViews too and get their state-based colours from GvControlStyle.
     */
    private static void readableText(View view) {
        if (view instanceof TextView &&
                !(view instanceof Button)) {
            ((TextView) view).setTextColor(0xff173f4c);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) readableText(group.getChildAt(i));
        }
    }

    @Override public AlertDialog create() {
        // Televisions get a dialog built from ordinary views that keeps the
        // recorded title, message, items, buttons and callbacks.
        if (DevicePresentation.television(owner)) {
            AlertDialog dialog = new TvAlertDialog(owner, heading, message,
                    supplied, items, itemAction, labels, actions);
            // Applied by hand because this dialog is not built by super.create(), which would
            // otherwise carry the flag over.
            dialog.setCancelable(cancelable);
            dialog.setOnShowListener(d -> FoldDialog.attach(dialog,
                    FoldWindow.find(owner)));
            return dialog;
        }
        // For non-television devices the platform dialog is built, and all restyling waits for
        // onShow, when its views exist.
        AlertDialog dialog = super.create();
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) {
                // Apply the app's own layout direction to the dialog window.
                dialog.getWindow().getDecorView().setLayoutDirection(
                        TextUtils.getLayoutDirectionFromLocale(AppLanguage.locale(owner)));
                GradientDrawable card = new GradientDrawable();
                card.setColor(0xfff4f7f5);
                card.setCornerRadius(20f * owner.getResources().getDisplayMetrics().density);
                dialog.getWindow().setBackgroundDrawable(card);
                // Looks up the platform's internal panel id by name; a result of 0 means it was
                // not found, and the panel recolour is skipped.
                int panelId = owner.getResources().getIdentifier(
                        "parentPanel", "id", "android");
                View panel = panelId == 0 ? null : dialog.findViewById(panelId);
                if (panel != null) panel.setBackgroundColor(0xfff4f7f5);
                readableText(dialog.getWindow().getDecorView());
                if (DevicePresentation.television(owner)) {
                    int viewportWidth = Math.round(720f * owner.getResources()
                            .getDisplayMetrics().density);
                    int screenWidth = owner.getResources().getDisplayMetrics().widthPixels;
                    int margin = Math.round(96f * owner.getResources()
                            .getDisplayMetrics().density);
                    final int contentWidth = Math.min(viewportWidth,
                            screenWidth - margin);
                    final int contentHeight = owner.getResources()
                            .getDisplayMetrics().heightPixels - margin;
                    dialog.getWindow().setLayout(contentWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Cap the height only after the content has been measured
                    // against the width clamp.
                    final View decor =
                            dialog.getWindow().getDecorView();
                    decor.post(() -> {
                        if (dialog.isShowing() && dialog.getWindow() != null
                                && decor.getHeight() > contentHeight) {
                            dialog.getWindow().setLayout(contentWidth,
                                    contentHeight);
                        }
                    });
                }
            }
            // The dialog is attached to the fold window after its window has been styled.
            FoldDialog.attach(dialog, FoldWindow.find(owner));
            // Every button that exists is styled, and only the positive one gets the primary look.
            int[] ids = new int[]{DialogInterface.BUTTON_POSITIVE,
                    DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            for (int identifier : ids) {
                Button button = dialog.getButton(identifier);
                if (button != null) {
                    GvControlStyle.button(button, identifier == DialogInterface.BUTTON_POSITIVE);
                }
            }
            if (dialog.getWindow() != null) {
                // AlertDialog populates its decor after onShow. Re-apply
                // the typeface on callback and next animation frame.
                final View decor = dialog.getWindow().getDecorView();
                GvTypography.applyTree(decor);
                TvInput.decorate(decor);
                decor.post(() -> {
                    GvTypography.applyTree(decor);
                    TvInput.decorate(decor);
                });
            }
        });
        return dialog;
    }
}
