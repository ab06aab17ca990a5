/*
 * Works out how much of the activity window a root view may draw into, and reports when a fold
 * splits that area. It turns off decor fitting so this code handles the insets itself. It then
 * gathers system-bar, cutout and keyboard insets, a television minimum margin, and fold features
 * from the window layout tracker. Every input listener funnels into apply(), which sets the root's
 * padding and runs the observers when the fold-restricted pane changes. attach() must be called
 * before apply() can do anything, start()/stop() control fold tracking, and find() reaches the
 * instance through the decor-view tag that attach() sets.
 */
package com.sollevio.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.util.Consumer;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

final class FoldWindow {
    private final Activity activity;
    private final WindowInfoTrackerCallbackAdapter tracker;
    private final Consumer<WindowLayoutInfo> listener;
    /**
     * Run only when the fold-derived pane changes, not on every padding change.
     */
    private final List<Runnable> observers = new ArrayList<>();
    private View root;
    /**
     * Stays empty until the tracker first reports, so nothing is split around a fold before
     * start().
     */
    private List<DisplayFeature> features = Collections.emptyList();
    /**
     * Last insets seen by the decor listener; while null, apply() falls back to the root's own
     * root-window insets.
     */
    private WindowInsetsCompat windowInsets;
    /**
     * The four margins start at the television minimum in attach() and are recomputed by apply()
     * whenever insets are available.
     */
    private int left;
    private int top;
    private int right;
    private int bottom;
    /**
     * Null when no fold narrowed the usable area.
     */
    private Rect pane;
    private boolean started;

    FoldWindow(Activity activity) {
        this.activity = activity;
        // With decor fitting off, the decor no longer pads for system bars, so apply() must
        // account for them.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        activity.getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
            windowInsets = WindowInsetsCompat.toWindowInsetsCompat(insets, view);
            apply();
            // Passes the insets on to default view handling so the decor still processes them
            // normally.
            return view.onApplyWindowInsets(insets);
        });
        tracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(activity));
        listener = info -> {
            features = info.getDisplayFeatures();
            apply();
        };
    }

    /**
     * Walks the ContextWrapper chain down to an Activity; returns null if there is none or if no
     * instance was attached to that activity's decor view.
     */
    static FoldWindow find(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper && !(current instanceof Activity)) {
            current = ((ContextWrapper) current).getBaseContext();
        }
        if (!(current instanceof Activity)) return null;
        Object owner = ((Activity) current).getWindow().getDecorView().getTag(R.id.gv_fold_owner);
        return owner instanceof FoldWindow ? (FoldWindow) owner : null;
    }

    Rect pane() {
        // Returns a copy so callers cannot change the stored pane.
        return pane == null ? null : new Rect(pane);
    }

    void observe(Runnable observer) {
        observers.add(observer);
    }

    void unobserve(Runnable observer) {
        observers.remove(observer);
    }

    void attach(View root) {
        this.root = root;
        boolean tv = DevicePresentation.television(activity);
        // At density 2.0 a television gets 96 px on the sides and 48 px top and bottom; other
        // devices get 0 until insets arrive.
        left = right = tv ? dp(48) : 0;
        top = bottom = tv ? dp(24) : 0;
        activity.getWindow().getDecorView().setTag(R.id.gv_fold_owner, this);
        // Returns the insets unconsumed so child views still receive them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            apply();
            return insets;
        });
        root.addOnLayoutChangeListener((view, l, t, r, b, oldL, oldT, oldR, oldB) ->
            apply());
        // Asks for a fresh insets dispatch to fill windowInsets; the direct apply() covers a root
        // that is already laid out.
        activity.getWindow().getDecorView().requestApplyInsets();
        root.requestApplyInsets();
        apply();
    }

    void start() {
        if (started) return;
        started = true;
        // The main executor keeps fold updates, and therefore apply(), on the UI thread with the
        // insets and layout callbacks.
        tracker.addWindowLayoutInfoListener(activity,
            activity.getMainExecutor(), listener);
    }

    void stop() {
        if (!started) return;
        tracker.removeWindowLayoutInfoListener(listener);
        started = false;
    }

    private int dp(int value) {
        // For example, 48 dp at density 2.625 is 126 px after rounding.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void apply() {
        // Before the first layout the size is zero; the layout-change listener calls apply() again
        // once it is known.
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) return;
        int[] location = new int[2];
        root.getLocationInWindow(location);
        Rect window = new Rect(location[0], location[1],
            location[0] + root.getWidth(), location[1] + root.getHeight());
        WindowInsetsCompat insets = windowInsets == null ? ViewCompat.getRootWindowInsets(root) : windowInsets;
        if (insets != null) {
            // Ignoring visibility reserves room for bars even while they are hidden; the keyboard
            // is only counted when shown.
            Insets system = insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            boolean tv = DevicePresentation.television(activity);
            int guaranteedInset = tv ? dp(48) : 0;
            int guaranteedTop = tv ? dp(24) : 0;
            View decor = activity.getWindow().getDecorView();
            // Subtracts how far the root already sits from the window edge: with a 80 px status
            // bar and the root top at 30, top becomes 50; a root below the bar gets 0, then the
            // television minimum applies.
            left = Math.max(guaranteedInset, Math.max(0, system.left - window.left));
            top = Math.max(guaranteedTop, Math.max(0, system.top - window.top));
            // The gap between the root's right edge and the decor's right edge is already clear of
            // the bar, so only the rest becomes padding.
            right = Math.max(guaranteedInset,
                Math.max(0, system.right - Math.max(0, decor.getWidth() - window.right)));
            // Uses the larger of navigation bar and keyboard: with nav 120, keyboard 900 and the
            // root touching the decor bottom, bottom is 900.
            bottom = Math.max(guaranteedTop,
                Math.max(0, Math.max(system.bottom, ime.bottom) - Math.max(0, decor.getHeight() - window.bottom)));
        }
        Rect usable = new Rect(window.left + left, window.top + top,
            window.right - right, window.bottom - bottom);
        // With no space left, the previous padding and pane are kept as they are.
        if (usable.isEmpty()) return;
        Rect invariant = new Rect(usable);
        // Each separating or fully occluding fold narrows the area again; other display features
        // are ignored.
        for (DisplayFeature feature : features) {
            if (feature instanceof FoldingFeature) {
                FoldingFeature fold = (FoldingFeature) feature;
                if (fold.isSeparating() || fold.getOcclusionType() == FoldingFeature.OcclusionType.FULL)
                    usable = FoldSafeArea.choose(usable, fold.getBounds());
            }
        }
        // The pane is non-null only when a fold actually changed the area, so inset-only changes
        // leave it null.
        Rect next = usable.equals(invariant) ? null : new Rect(usable);
        boolean changed = !Objects.equals(pane, next);
        pane = next;
        int leftPadding = usable.left - window.left;
        int topPadding = usable.top - window.top;
        int rightPadding = window.right - usable.right;
        int bottomPadding = window.bottom - usable.bottom;
        // Padding is set only when it differs, because setPadding triggers a layout whose listener
        // calls apply() again.
        if (root.getPaddingLeft() != leftPadding || root.getPaddingTop() != topPadding
            || root.getPaddingRight() != rightPadding || root.getPaddingBottom() != bottomPadding) {
            root.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
            // Posting defers the layout request until after the current pass, since apply() may be
            // running inside a layout callback.
            root.post(root::requestLayout);
        }
        if (changed) {
            // Iterates over a copy so an observer may add or remove observers while running.
            for (Runnable observer : new ArrayList<>(observers)) observer.run();
        }
    }
}
