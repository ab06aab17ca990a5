/*
 * Helpers that walk a view tree depth-first, checking each view before its children and the
 * children in index order. first and withText return the earliest match, or null when none is
 * found, while texts gathers the text of every visible TextView into a new list.
 */
package com.sollevio.mobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Looks through a view tree the way a person reads a screen. */
final class TestViews {
    private TestViews() {
    }

    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = first(group.getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Only the TextView's own visibility is checked, so a visible TextView inside a hidden
        // parent group is still collected; an empty text adds an empty string.
        if (view instanceof TextView text && view.getVisibility() == View.VISIBLE) {
            texts.add(text.getText().toString());
        }
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), texts);
        }
    }

    static TextView withText(View view, String wanted) {
        // wanted must not be null, or contentEquals throws; the match is exact and ignores
        // visibility.
        if (view instanceof TextView text && wanted.contentEquals(text.getText())) return text;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView found = withText(group.getChildAt(index), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }
}
