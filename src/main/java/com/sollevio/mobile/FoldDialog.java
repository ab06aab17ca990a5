/*
 * Fits an AlertDialog inside one pane reported by FoldWindow, reapplying the fit whenever the fold
 * observer fires and restoring the dialog's original window attributes when no pane is reported.
 * The observer is removed when the dialog's view detaches.
 */
package com.sollevio.mobile;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

final class FoldDialog {
    static void attach(AlertDialog dialog, FoldWindow fold) {
        if (fold == null || dialog.getWindow() == null) return;
        Window window = dialog.getWindow();
        View root = window.getDecorView();
        // Snapshot of the attributes before any change, used to restore them when the pane
        // disappears.
        WindowManager.LayoutParams original = new WindowManager.LayoutParams();
        original.copyFrom(window.getAttributes());

        Runnable apply = () -> {
            if (!dialog.isShowing()) return;
            Rect pane = fold.pane();
            WindowManager.LayoutParams attrs = window.getAttributes();
            if (pane == null) {
                attrs.copyFrom(original);
                window.setAttributes(attrs);
                return;
            }
            // Margin is 24 dp and maximum width 720 dp; at density 2 with a 1000 px pane, margin
            // is 48 and width is min(1440, 904) = 904.
            int margin = Math.round(24f * root.getResources().getDisplayMetrics().density);
            int maximum = Math.round(720f * root.getResources().getDisplayMetrics().density);
            int width = Math.min(maximum, Math.max(1, pane.width() - 2 * margin));
            // Height limit is the pane height less three margins, at least 1.
            int minimum = Math.max(1, pane.height() - 3 * margin);

            attrs.gravity = Gravity.TOP | Gravity.LEFT;
            attrs.x = pane.left + margin;
            attrs.y = pane.top + margin;
            attrs.width = width;
            attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(attrs);
            // Runs after layout, when the real height is known; only a dialog taller than the
            // limit is shrunk, so short dialogs keep their wrapped height.
            root.post(() -> {
                if (dialog.isShowing() && fold.pane() != null
                        && root.getHeight() > minimum)
                    window.setLayout(width, minimum);
            });
        };
        // The detach listener removes the observer, so the callback does not run for a dismissed
        // dialog.
        fold.observe(apply);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) {
                fold.unobserve(apply);
            }
        });
        // Applied once immediately; a dialog not yet showing is left unchanged.
        apply.run();
    }
}
