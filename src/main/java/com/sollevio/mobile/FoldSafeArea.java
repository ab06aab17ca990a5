/*
 * Returns a copy of the window bounds, or the larger side of a fold that crosses them.
 */
package com.sollevio.mobile;

import android.graphics.Rect;

/** Select one physical pane: horizontal folds split stacked panes, vertical folds split side-by-side panes. */
final class FoldSafeArea {
    private FoldSafeArea() {}

    static Rect choose(Rect windowBounds, Rect fold) {
        Rect whole = new Rect(windowBounds);
        // A missing fold, or one entirely outside the window, leaves the whole window.
        if (fold == null || fold.right < windowBounds.left || fold.left > windowBounds.right
                || fold.bottom < windowBounds.top || fold.top > windowBounds.bottom) return whole;
        // A fold spanning the full height but narrower than the window splits it into left and
        // right; ties go to left, so a 0–1000 window with a fold at 480–520 gives left.
        if (fold.height() >= windowBounds.height() && fold.width() < windowBounds.width()) {
            Rect left = new Rect(windowBounds.left, windowBounds.top,
                    Math.max(windowBounds.left, fold.left), windowBounds.bottom);
            Rect right = new Rect(Math.min(windowBounds.right, fold.right), windowBounds.top,
                    windowBounds.right, windowBounds.bottom);
            return right.width() > left.width() ? right : left;
        }
        // A fold spanning the full width splits top from bottom; ties go to top.
        if (fold.width() >= windowBounds.width() && fold.height() < windowBounds.height()) {
            Rect top = new Rect(windowBounds.left, windowBounds.top, windowBounds.right,
                    Math.max(windowBounds.top, fold.top));
            Rect bottom = new Rect(windowBounds.left, Math.min(windowBounds.bottom, fold.bottom),
                    windowBounds.right, windowBounds.bottom);
            return bottom.height() > top.height() ? bottom : top;
        }
        // A fold covering the whole window, or spanning neither dimension, leaves the whole
        // window.
        return whole;
    }
}
