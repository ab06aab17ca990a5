/*
 * Builds a password field as a horizontal row holding an EditText and a visibility toggle button.
 * The plain text is shown only while the field is enabled, and it is hidden again when focus
 * leaves both children. It is also hidden when the window loses focus or visibility, when the view
 * is detached, or when hideAll is called on an ancestor. Saved-state restoration is turned off for
 * the row and both children, so the framework does not restore typed text or the visible mode.
 */
package com.sollevio.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class PasswordInput extends LinearLayout {

    private final EditText input;
    private final ImageButton toggle;
    private boolean visible;

    public PasswordInput(Context context, String hint, int textColor, int accentColor) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setSaveEnabled(false);
        setMinimumHeight(dp(48));
        setAddStatesFromChildren(true);
        setBackground(GvControlStyle.field(context));
        // The override runs while the row is still being built, before toggle is assigned, hence
        // the null check. Disabling the field also disables the toggle and masks the text.
        input = new EditText(context) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                if (toggle != null) {
                    toggle.setEnabled(enabled);
                    if (!enabled) {
                        hide();
                    }
                }
            }
        };
        input.setHint(hint);
        GvTypography.size(input, 14);
        input.setTextColor(textColor);
        input.setHintTextColor(0xff6c858e);
        input.setHighlightColor(0xffcce6e3);
        input.setSingleLine(true);
        // Touches are discarded while another window covers the view.
        input.setFilterTouchesWhenObscured(true);
        input.setPadding(dp(12), dp(12), 0, dp(12));
        input.setBackgroundColor(0);
        input.setSaveEnabled(false);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_YES);
        input.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        input.setTypeface(GvTypography.face(400, false));
        addView(input, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        toggle = new ImageButton(context);
        toggle.setImageTintList(ColorStateList.valueOf(textColor));
        toggle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        toggle.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable ripple = new GradientDrawable();
        ripple.setColor(0xffffffff);
        ripple.setCornerRadius(dp(24));
        toggle.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22069b8b),
                null,
                ripple));
        toggle.setFilterTouchesWhenObscured(true);
        toggle.setSaveEnabled(false);
        // Ignored while the field is disabled, so a disabled field can never be switched to plain
        // text.
        toggle.setOnClickListener(ignored -> {
            if (input.isEnabled()) {
                setVisible(!visible);
            }
        });
        LayoutParams toggleParams = new LayoutParams(dp(48), dp(48));
        toggleParams.setMarginEnd(dp(3));
        addView(toggle, toggleParams);

        input.setOnFocusChangeListener((ignored, focused) -> {
            if (!focused) {
                // Posted so the check runs after focus has settled on its new owner. Moving focus
                // from the field to the toggle therefore keeps the text visible.
                post(() -> {
                    View focus = getRootView().findFocus();
                    if (focus != input && focus != toggle) {
                        hide();
                    }
                });
            }
        });
        // Runs once here to install the masking transformation, the icon and the accessibility
        // labels for the hidden state.
        setVisible(false);
    }

    public EditText editText() {
        return input;
    }

    public void hide() {
        if (visible) {
            setVisible(false);
        }
    }

    /**
     * Swapping the transformation method can move the cursor, so the selection is saved first and
     * restored afterwards, clamped to the text length; for example, 5..8 in a 6-character field
     * becomes 5..6.
     */
    private void setVisible(boolean next) {
        int start = input.getSelectionStart();
        int end = input.getSelectionEnd();
        visible = next;
        input.setTransformationMethod(next ? null : PasswordTransformationMethod.getInstance());
        if (start >= 0 && end >= 0) {
            input.setSelection(Math.min(start, input.length()), Math.min(end, input.length()));
        }
        toggle.setImageResource(next
                ? R.drawable.gv_visibility_off
                : R.drawable.gv_visibility);
        String action = AppLanguage.text(getContext(), next
                ? R.string.password_hide
                : R.string.password_show);
        // Pairs the action with the hint, so a screen reader announces which field the toggle
        // controls.
        toggle.setContentDescription(action + ": " + input.getHint());
        toggle.setTooltipText(action);
    }

    /**
     * Stops descending at a PasswordInput, since it has no nested password rows of its own.
     */
    public static void hideAll(View root) {
        if (root instanceof PasswordInput) {
            ((PasswordInput) root).hide();
            return;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                hideAll(group.getChildAt(index));
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (!hasWindowFocus) {
            hide();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility != VISIBLE) {
            hide();
        }
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        hide();
        super.onDetachedFromWindow();
    }

    /**
     * Rounds to the nearest pixel; at density 1.5, 3 dp becomes 4.5 + 0.5 = 5 px.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
