/*
 * Applies the app's text rules to TextViews. Each font is rebuilt as sans-serif with the same
 * weight and italics, text scaling and letter spacing are reset, and sizes go up by one sp step,
 * with larger minimums on television devices. A weakly held set records the views already sized.
 * This lets applyTree run again and again over a view tree without raising any size twice.
 */
package com.sollevio.mobile;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

final class GvTypography {
	/**
	 * Weak keys let sized views be garbage-collected along with their screens.
	 */
	private static final Set<TextView> sized =
			Collections.newSetFromMap(new WeakHashMap<>());
	static final float STEP_SP = 1.0f;

	private GvTypography() {}

	static Typeface face(int weight, boolean italic) {
		return Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), weight, italic);
	}

	static void normalize(TextView view) {
		Typeface source = view.getTypeface();
		// A view with no typeface is treated as regular weight 400, not italic.
		int weight = source != null ? source.getWeight() : 400;
		boolean italic = source != null && source.isItalic();
		view.setTypeface(face(weight, italic));
		view.setTextScaleX(1f);
		view.setLetterSpacing(0f);
	}

	static void size(TextView view, float designSizeSp) {
		normalize(view);
		// Example: a 14sp design size becomes 15sp on a phone and 18sp on a television.
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, DevicePresentation.television(view.getContext())
				? Math.max(18f, designSizeSp + STEP_SP) : designSizeSp + STEP_SP);
		sized.add(view);
	}

	static void autoSize(TextView view, int minimumSp, int maximumSp) {
		normalize(view);
		// Example: autoSize(view, 10, 14) gives an 11–15sp range on a phone and 16–20sp on a
		// television, stepping by 1sp.
		view.setAutoSizeTextTypeUniformWithConfiguration(DevicePresentation.television(view.getContext())
					? Math.max(16,
						minimumSp + Math.round(STEP_SP))
					: minimumSp + Math.round(STEP_SP),
				DevicePresentation.television(view.getContext())
					? Math.max(20,
						maximumSp + Math.round(STEP_SP))
					: maximumSp + Math.round(STEP_SP),
				1,
				TypedValue.COMPLEX_UNIT_SP);
		sized.add(view);
	}

	static void applyTree(View root) {
		// Returning here leaves the wordmark view, and anything inside it, untouched.
		if (root instanceof BrandWordmarkView) {
			return;
		}
		if (root instanceof TextView) {
			TextView textView = (TextView) root;
			// For a view not yet sized, its current pixel sizes are converted back to sp and
			// stepped up once. A view already recorded only has its font normalized, so a 14sp
			// label stays at 15sp across repeated calls instead of growing.
			if (!sized.contains(textView)) {
				float scaledDensity = textView.getResources().getDisplayMetrics().scaledDensity;
				if (textView.getAutoSizeTextType() == TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) {
					int minimum = Math.max(1, Math.round(
							textView.getAutoSizeMinTextSize() / scaledDensity));
					int maximum = Math.max(1, Math.round(
							textView.getAutoSizeMaxTextSize() / scaledDensity));
					autoSize(textView, minimum, maximum);
				} else {
					size(textView, textView.getTextSize() / scaledDensity);
				}
			} else {
				normalize(textView);
			}
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int index = 0; index < group.getChildCount(); index++) {
				applyTree(group.getChildAt(index));
			}
		}
	}
}
